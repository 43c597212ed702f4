/*
 * Keeps pasted images in three observable flows: movable images, locked (finished) images, and an
 * optional copy of the one being edited. Ids are always matched ignoring case, and the upsert,
 * lock and unlock calls take an id out of one list when they put it in the other. The active state
 * is a separate copy, so size, dimension, rotation and flip changes are written both to it and to
 * the list, while locking or removing an image clears it when the id matches. applyImageToCanvas
 * is the way out: it decodes a movable image, bakes in its flip, passes it to the canvas view
 * model and drops the state.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Mirrors left to right: the -1 x scale flips the pixels, and createBitmap places the result in a
 * new bitmap of the same size with filtering on, leaving the receiver as it is.
 */
private fun Bitmap.flipHorizontally(): Bitmap {
    val matrix = Matrix().apply { preScale(-1f, 1f) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * 图片编辑器管理器
 * 负责管理图片编辑状态和相关操作
 */
class ImageEditorManager {
    
    /**
     * 可移动图片状态列表
     */
    private val _movableImageStates = MutableStateFlow<List<ImageEditorState>>(emptyList())
    val movableImageStates: StateFlow<List<ImageEditorState>> = _movableImageStates

    /**
     * 已锁定(已完成编辑)的图片状态
     */
    private val _lockedImageStates = MutableStateFlow<List<ImageEditorState>>(emptyList())
    val lockedImageStates: StateFlow<List<ImageEditorState>> = _lockedImageStates
    
    /**
     * 当前活跃的可移动图片编辑器状态
     */
    private val _activeImageEditorState = MutableStateFlow<ImageEditorState?>(null)
    val activeImageEditorState: StateFlow<ImageEditorState?> = _activeImageEditorState
    
    /**
     * Every id comparison in this class goes through here, so "AB" and "ab" name the same image.
     */
    private fun sameId(lhs: String, rhs: String): Boolean = lhs.equals(rhs, ignoreCase = true)

    /**
     * 添加图片到工作区
     */
    fun addImage(newState: ImageEditorState) {
        try {
            // Appends without checking for an existing id; the image is forced movable and any
            // active editor is cleared.
            _movableImageStates.update { currentList ->
                currentList + newState.copy(isLocked = false)
            }
            _activeImageEditorState.value = null
        } catch (e: Exception) {
            Log.e("ImageEditorManager", "Error loading image: ${e.message}")
        }
    }
    
    /**
     * 将已粘贴的图片统一收敛的状态管理
     */
    fun upsertImageState(state: ImageEditorState) {
        // Locked states go to upsertLockedImageState and never enter the movable list.
        if (state.isLocked) {
            upsertLockedImageState(state)
            return
        }
        _movableImageStates.update { currentList ->
            val index = currentList.indexOfFirst { sameId(it.id, state.id) }
            // Replaces at the existing index so list order is kept; an unknown id is appended.
            if (index >= 0) {
                currentList.toMutableList().apply { this[index] = state.copy(isLocked = false) }
            } else {
                currentList + state.copy(isLocked = false)
            }
        }
        // 从锁定列表中移除，确保不会出现两处同时残留
        _lockedImageStates.update { current ->
            current.filterNot { sameId(it.id, state.id) }
        }
        // If this image is being edited, the active copy is refreshed and stays in editing mode.
        if (_activeImageEditorState.value?.id?.let { sameId(it, state.id) } == true) {
            _activeImageEditorState.value = state.copy(isLocked = false, isEditing = true)
        }
    }
    
    /**
     * 更新图片位置
     */
    fun updateImagePosition(id: String, newPosition: Offset) {
        // Only the list entry moves; the active copy is not touched.
        _movableImageStates.update { currentList ->
            currentList.map { 
                if (sameId(it.id, id)) it.copy(position = newPosition) else it 
            }
        }
    }
    
    /**
     * 更新图片大小
     */
    fun updateImageSize(id: String, newWidth: Float) {
        _movableImageStates.update { currentList ->
            currentList.map { 
                if (sameId(it.id, id)) {
                    // Height follows width through the stored ratio: width 300 with ratio 1.5
                    // gives height 200. A zero, negative, NaN or infinite ratio counts as 1,
                    // giving a square.
                    val safeAspectRatio = if (it.aspectRatio.isInfinite() || it.aspectRatio.isNaN() || it.aspectRatio <= 0f) 1f else it.aspectRatio
                    it.copy(
                        width = newWidth,
                        height = newWidth / safeAspectRatio
                    )
                } else {
                    it
                }
            }
        }
        // 同时更新活跃状态
        _activeImageEditorState.update { currentState ->
            if (currentState?.id?.let { sameId(it, id) } == true) {
                // Same calculation on the active copy, using its own stored ratio.
                val safeAspectRatio = if (currentState.aspectRatio.isInfinite() || currentState.aspectRatio.isNaN() || currentState.aspectRatio <= 0f) 1f else currentState.aspectRatio
                currentState.copy(
                    width = newWidth,
                    height = newWidth / safeAspectRatio
                )
            } else {
                currentState
            }
        }
    }
    
    /**
     * 按目标宽高更新图片尺寸（宽高最小为 50，并据此更新纵横比）。
     */
    fun updateImageDimensions(id: String, newWidth: Float, newHeight: Float) {
        // Both sides are raised to at least 50 before the ratio is taken: 40 by 120 becomes 50 by
        // 120, with a ratio of about 0.417.
        val clampedWidth = newWidth.coerceAtLeast(50f)
        val clampedHeight = newHeight.coerceAtLeast(50f)
        // The 0.01 floor caps the height from a later updateImageSize at 100 times the width; for
        // 50 by 10000 the stored ratio is 0.01, not 0.005.
        val mixedAspectRatio = (clampedWidth / clampedHeight).coerceAtLeast(0.01f)

        _movableImageStates.update { currentList ->
            currentList.map {
                if (sameId(it.id, id)) {
                    it.copy(width = clampedWidth, height = clampedHeight, aspectRatio = mixedAspectRatio)
                } else {
                    it
                }
            }
        }
        _activeImageEditorState.update { currentState ->
            if (currentState?.id?.let { sameId(it, id) } == true) {
                currentState.copy(width = clampedWidth, height = clampedHeight, aspectRatio = mixedAspectRatio)
            } else {
                currentState
            }
        }
    }
    /**
     * 更新图片旋转角度
     */
    fun updateImageRotation(id: String, newRotation: Float) {
        _movableImageStates.update { currentList ->
            currentList.map { 
                if (sameId(it.id, id)) it.copy(rotation = newRotation) else it 
            }
        }
        // 同时更新活跃状态
        _activeImageEditorState.update { currentState ->
            if (currentState?.id?.let { sameId(it, id) } == true) {
                currentState.copy(rotation = newRotation)
            } else {
                currentState
            }
        }
    }
    
    /**
     * 切换图片X轴翻转状态
     */
    fun toggleImageFlipX(id: String) {
        // Each call inverts the flag, so two calls restore it.
        _movableImageStates.update { currentList ->
            currentList.map { 
                if (sameId(it.id, id)) it.copy(flipX = !it.flipX) else it 
            }
        }
        // 同时更新活跃状态
        _activeImageEditorState.update { currentState ->
            if (currentState?.id?.let { sameId(it, id) } == true) {
                currentState.copy(flipX = !currentState.flipX)
            } else {
                currentState
            }
        }
    }
    
    /**
     * 获取图片状态
     */
    fun getImageState(id: String): ImageEditorState? {
        // Movable entries are searched first, so they win if an id is in both lists.
        return _movableImageStates.value.find { sameId(it.id, id) }
            ?: _lockedImageStates.value.find { sameId(it.id, id) }
    }

    /**
     * 仅在可移动列表中查找图片状态
     */
    fun getMovableImageState(id: String): ImageEditorState? {
        return _movableImageStates.value.find { sameId(it.id, id) }
    }
    
    /**
     * 编辑已存在的图片
     */
    fun editExistingImage(id: String) {
        // Only movable images can be opened; a locked or unknown id leaves the active state
        // unchanged.
        val imageState = _movableImageStates.value.find { sameId(it.id, id) }
        if (imageState != null) {
            _activeImageEditorState.value = imageState.copy(isEditing = true)
        }
    }
    
    /**
     * 完成图片编辑
     */
    fun finishEditing() {
        // Only clears the active copy; the list entry keeps the values the mirrored updates wrote.
        _activeImageEditorState.value = null
    }
    
    /**
     * 删除图片
     */
    fun removeImageState(id: String) {
        // Removes the id from both lists and from the active copy; an unknown id changes nothing.
        _movableImageStates.update { currentList ->
            currentList.filter { !sameId(it.id, id) }
        }
        _lockedImageStates.update { currentList ->
            currentList.filter { !sameId(it.id, id) }
        }
        if (_activeImageEditorState.value?.id?.let { sameId(it, id) } == true) {
            _activeImageEditorState.value = null
        }
    }

    /**
     * 判断当前会话中是否已存在指定类型的附着工具。
     */
    fun hasOverlayTool(toolType: ToolType): Boolean {
        // Only movable images are checked, so a locked image with this tool does not count.
        return _movableImageStates.value.any { it.overlayTool == toolType }
    }

    /**
     * 移除指定类型的附着工具。
     */
    fun removeOverlayTool(toolType: ToolType) {
        // Drops every movable image carrying this tool; the active copy is cleared by tool type,
        // not by id.
        _movableImageStates.update { currentList ->
            currentList.filterNot { it.overlayTool == toolType }
        }
        if (_activeImageEditorState.value?.overlayTool == toolType) {
            _activeImageEditorState.value = null
        }
    }
    
    /**
     * Replaces the whole movable list with every entry forced unlocked; the active copy survives
     * only if its id is in the new list, and the locked list is untouched.
     */
    fun setMovableImageStates(states: List<ImageEditorState>) {
        _movableImageStates.value = states.map { it.copy(isLocked = false) }
        // Drop any active editor state that no longer exists
        val activeId = _activeImageEditorState.value?.id
        if (activeId != null && states.none { sameId(it.id, activeId) }) {
            _activeImageEditorState.value = null
        }
    }

    /**
     * 设置已锁定的图片状态列表
     */
    fun setLockedImageStates(states: List<ImageEditorState>) {
        // Each entry is forced locked and not editing; the movable list and the active copy are
        // untouched.
        _lockedImageStates.value = states.map { it.copy(isLocked = true, isEditing = false) }
    }

    /**
     * 锁定图片：将指定图片从可移动列表移动到锁定列表
     */
    fun lockImageState(id: String): ImageEditorState? {
        // Returns null with no change if the id is not in the movable list.
        val current = _movableImageStates.value.find { sameId(it.id, id) } ?: return null
        // 从可移动列表移除
        _movableImageStates.update { list -> list.filterNot { sameId(it.id, id) } }
        // 添加到锁定列表
        val locked = current.copy(isLocked = true, isEditing = false)
        // Filtering first replaces any older locked entry with this id and puts this one last.
        _lockedImageStates.update { list -> list.filterNot { sameId(it.id, id) } + locked }
        if (_activeImageEditorState.value?.id?.let { sameId(it, id) } == true) {
            _activeImageEditorState.value = null
        }
        return locked
    }

    /**
     * 解锁图片：将指定图片从锁定列表移动回可移动列表
     */
    fun unlockImageState(id: String): ImageEditorState? {
        // Returns null if the id is not locked. The unlocked image goes to the end of the movable
        // list, replacing any entry with the same id, and is not made active.
        val locked = _lockedImageStates.value.find { sameId(it.id, id) } ?: return null
        _lockedImageStates.update { list -> list.filterNot { sameId(it.id, id) } }
        val unlocked = locked.copy(isLocked = false, isEditing = false)
        _movableImageStates.update { list -> list.filterNot { sameId(it.id, id) } + unlocked }
        return unlocked
    }

    /**
     * 将指定状态视为已经锁定，确保不会被重复添加到可移动列表
     */
    fun upsertLockedImageState(state: ImageEditorState) {
        // Forced locked and not editing, whatever the caller passed.
        val locked = state.copy(isLocked = true, isEditing = false)
        _lockedImageStates.update { currentList ->
            val index = currentList.indexOfFirst { sameId(it.id, locked.id) }
            if (index >= 0) {
                currentList.toMutableList().apply { this[index] = locked }
            } else {
                currentList + locked
            }
        }
        _movableImageStates.update { currentList ->
            currentList.filterNot { sameId(it.id, locked.id) }
        }
        if (_activeImageEditorState.value?.id?.let { sameId(it, locked.id) } == true) {
            _activeImageEditorState.value = null
        }
    }

    /**
     * 设置当前活跃的图片编辑器状态
     */
    fun setActiveImageEditorState(state: ImageEditorState?) {
        // Sets the copy as given; nothing checks that its id is in either list.
        _activeImageEditorState.value = state
    }

    /**
     * 一次性清理所有图片状态
     */
    fun clearAll() {
        _movableImageStates.value = emptyList()
        _lockedImageStates.value = emptyList()
        _activeImageEditorState.value = null
    }
    
    /**
     * 应用图片到画布
     */
    suspend fun applyImageToCanvas(
        id: String,
        canvasViewModel: CanvasViewModel,
        context: Context,
        canvasScale: Float,
        canvasOffset: Offset
    ): Boolean {
        // Only movable images can be applied; any other id returns false with no change.
        val imageState = _movableImageStates.value.find { sameId(it.id, id) }
        if (imageState != null) {
            try {
                // If the Uri gives no stream or the stream does not decode, a protractor overlay
                // falls back to the bundled protractor drawable, and anything else returns false.
                val bitmap = context.contentResolver.openInputStream(imageState.uri)?.use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                } ?: (if (imageState.overlayTool == ToolType.Protractor) {
                    BitmapFactory.decodeResource(context.resources, R.drawable.draw_protractor_big)
                } else {
                    null
                }) ?: return false
                
                // Get screen density to convert dp to px
                val screenDensity = context.resources.displayMetrics.density
                // Stored sizes are in dp: at density 2.75, 300 by 200 becomes 825 by 550 px.
                val actualWidthPx = imageState.width * screenDensity
                val actualHeightPx = imageState.height * screenDensity
                
                val targetSize = Size(
                    width = actualWidthPx,
                    height = actualHeightPx
                )
                
                // 根据 flipX 状态创建翻转后的 Bitmap
                val finalBitmap = if (imageState.flipX) {
                    // The flip is baked into the pixels, since only position, size and rotation
                    // are passed on.
                    bitmap.flipHorizontally()
                } else {
                    bitmap
                }
                
                // Add image using screen coordinates and size - let ViewModel handle the conversion
                canvasViewModel.addImageToCanvasWithScreenCoordinates(
                    context, finalBitmap, imageState.position, canvasScale, canvasOffset, targetSize, imageState.rotation
                )
                
                // The state is dropped only after the canvas call returns; if anything earlier
                // throws, false is returned and the image stays movable.
                removeImageState(id)
                return true
            } catch (e: Exception) {
                return false
            }
        }
        return false
    }
    
}
