/*
 * Holds the whiteboard's tool state as StateFlows and passes overlay work on to ImageEditorManager
 * and TextEditorManager. initPersistenceManager reads the tool settings from SharedPreferences
 * once, and the setters that take a Context write them back. bindOverlayPage ties the text and
 * image overlays to one page; from then on the flow combined in init turns each overlay change
 * into an OverlaySnapshot, which OverlayAutoSaveCollector stores as a JSON OverlayBundle for that
 * page. updateCanvasTransformation supplies the canvas scale and offset, which convert between
 * canvas and screen positions when images or texts are placed or baked in.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import android.util.Log

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.TextUnit
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.FlowCollector
import cn.ralbelio.whiteboard.util.DisplayUtils
import cn.ralbelio.whiteboard.ui.texteditor.TextEditorState
import cn.ralbelio.whiteboard.ui.imageeditor.ScaleAnchor
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import cn.ralbelio.whiteboard.data.model.TextOverlayPersisted
import cn.ralbelio.whiteboard.data.model.OverlayBundle
import cn.ralbelio.whiteboard.data.model.ImageOverlayPersisted
import androidx.lifecycle.viewModelScope
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.FontStyle

import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorManager
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import cn.ralbelio.whiteboard.ui.imageviewer.SourceType
import cn.ralbelio.whiteboard.ui.texteditor.TextEditorManager
import cn.ralbelio.whiteboard.ui.texteditor.TextPreviewSnapshot
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolConfig
import cn.ralbelio.whiteboard.ui.tools.data.ToolListsState
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Pages and Files are removed from the selectable shortcut set, so addCustomTool rejects them even
 * when they appear in customTools or tobeSelectedTools.
 */
private val forcedCanvasSystemTools = setOf(ToolType.Pages, ToolType.Files)

/**
 * Removes only when the index lies in 0 until size; any other index, including -1 from a failed
 * indexOf, is logged and yields false instead of throwing.
 */
private fun <T> MutableList<T>.safeRemoveAt(index: Int): Boolean {
    return try {
        if (index in 0 until size) {
            removeAt(index)
            true
        } else {
            Log.w("SafeList", "Attempted to remove at invalid index: $index, size: $size")
            false
        }
    } catch (e: Exception) {
        Log.e("SafeList", "Error removing item at index $index", e)
        false
    }
}

/**
 * Only the first equal element is removed and later duplicates stay; an absent item is logged and
 * gives false.
 */
private fun <T> MutableList<T>.safeRemove(item: T): Boolean {
    return try {
        val index = indexOf(item)
        if (index != -1) {
            removeAt(index)
            true
        } else {
            Log.w("SafeList", "Attempted to remove non-existent item")
            false
        }
    } catch (e: Exception) {
        Log.e("SafeList", "Error removing item", e)
        false
    }
}

/**
 * Gives null for any index outside indices, such as 0 on an empty list or 5 on a three-item list;
 * callers then use their own defaults.
 */
private fun <T> List<T>.safeGet(index: Int): T? {
    return try {
        if (index in indices) {
            this[index]
        } else {
            Log.w("SafeList", "Attempted to get item at invalid index: $index, size: $size")
            null
        }
    } catch (e: Exception) {
        Log.e("SafeList", "Error getting item at index $index", e)
        null
    }
}

/**
 * Tools that may become shortcuts: everything already in customTools or offered in
 * tobeSelectedTools, except Pages and Files.
 */
private fun ToolListsState.selectableCustomToolSet(): Set<ToolType> {
    return (customTools + tobeSelectedTools)
        .filterNot { it in forcedCanvasSystemTools }
        .toSet()
}

// Keeps the given order, dropping duplicates and tools that are not selectable
private fun ToolListsState.filterSelectableCustomTools(tools: List<ToolType>): List<ToolType> {
    val selectable = selectableCustomToolSet()
    val seen = linkedSetOf<ToolType>()
    // seen.add is reached only for selectable tools and returns false on a repeat, so [Pen, Pen,
    // Files] becomes [Pen] when Pen is selectable.
    return tools.filter { tool -> tool in selectable && seen.add(tool) }
}

/**
 * NaN and both infinities take the fallback; every finite value passes unchanged.
 */
private fun finiteOr(value: Float, fallback: Float): Float {
    return if (value.isFinite()) value else fallback
}

private fun normalizeImageCropRect(
    cropX: Float,
    cropY: Float,
    cropW: Float,
    cropH: Float,
): NormalizedImageCropRect {
    // Width and height are clamped before x and y so that 1 - w is never negative and the coerceIn
    // below always has a valid range; a crop narrower than 5% is widened to 5%.
    val w = finiteOr(cropW, 1f).coerceIn(0.05f, 1f)
    val h = finiteOr(cropH, 1f).coerceIn(0.05f, 1f)
    // The origin is pulled back so the rect stays inside the image: cropX 0.9 with cropW 0.5 keeps
    // w at 0.5 and gives x 0.5, and a NaN cropX becomes 0.
    return NormalizedImageCropRect(
        x = finiteOr(cropX, 0f).coerceIn(0f, 1f - w),
        y = finiteOr(cropY, 0f).coerceIn(0f, 1f - h),
        w = w,
        h = h,
    )
}

private fun isFullImageCrop(rect: NormalizedImageCropRect): Boolean {
    // Small tolerances let float noise from the editor count as no crop, so x 0.0005 with w 0.999
    // is treated as the whole image.
    return rect.x <= 0.001f && rect.y <= 0.001f && rect.w >= 0.998f && rect.h >= 0.998f
}

/**
 * Tool state of the whiteboard: the current tool and its [ToolConfig], the quick colours and
 * widths of the bottom toolbar, the user's shortcut tools and the show/hide flags of the tool
 * panels. Created with plain `viewModel()`; the methods that take a context save the settings.
 */
class ToolsViewModel : ViewModel() {

    /**
     * Keys in the private SharedPreferences file named by PREFS_NAME. Tool lists are stored as
     * comma-joined ToolType names, and quick colours as comma-joined ARGB ints.
     */
    private companion object {
        const val TAG = "ToolsViewModel"
        const val PREFS_NAME = "tools_preferences"
        const val KEY_CUSTOM_TOOLS = "custom_tools"
        const val KEY_CUSTOM_SYSTEM_TOOLS = "custom_system_tools"
        const val KEY_QUICK_COLORS = "quick_colors"
        const val KEY_QUICK_STROKE_WIDTHS = "quick_stroke_widths"
        const val KEY_COLOR_INDEX = "selected_color_index"
        const val KEY_STROKE_INDEX = "selected_stroke_width_index"
        const val KEY_LEFT_TOOLBAR_FOCUSED = "left_toolbar_focused"
        const val KEY_ERASE_AUTO_RETURN = "erase_auto_return"
        const val KEY_LASER_QUICK_DISAPPEAR = "laser_quick_disappear"
        const val KEY_CONFIRM_CLEAR_CANVAS = "confirm_before_clear_canvas"
        const val KEY_CONFIRM_DELETE_LAYER = "confirm_before_delete_drawing_layer"
    }

    // 当前工具与辅助开关
    val _toolConfig = MutableStateFlow(ToolConfig())
    /**
     * _toolConfig itself is not private, so it can also be written from outside; each change made
     * in this class replaces the whole ToolConfig value.
     */
    val toolConfig: StateFlow<ToolConfig> = _toolConfig.asStateFlow()

    // 左侧工具栏（焦点模式）
    private val _leftToolbarState = MutableStateFlow(LeftToolbarState())
    val leftToolbarState: StateFlow<LeftToolbarState> = _leftToolbarState.asStateFlow()

    // 底部工具栏（快捷颜色与笔宽）
    private val _bottomToolbarState = MutableStateFlow(BottomToolbarState())
    /**
     * Every write in this class keeps the selected indices inside the quick lists: selectColor and
     * selectStrokeWidth ignore out-of-range indices, and loading clamps the stored ones.
     */
    val bottomToolbarState: StateFlow<BottomToolbarState> = _bottomToolbarState.asStateFlow()

    // 快捷工具列表
    private val _toolListsState = MutableStateFlow(ToolListsState())
    /**
     * Changed only by initPersistenceManager and the four add/remove shortcut methods, and each of
     * those four saves the lists afterwards.
     */
    val toolListsState: StateFlow<ToolListsState> = _toolListsState.asStateFlow()

    // 橡皮擦设置面板
    private val _showEraserSettings = MutableStateFlow(false)
    val showEraserSettings: StateFlow<Boolean> = _showEraserSettings.asStateFlow()

    // 多边形边数选择对话框
    val _showPolygonSidesPickerDialog = MutableStateFlow(false)
    /**
     * setCurrentTool and selectTool set this to true for RegularPolygon; no method of this class
     * sets it back to false, and the backing flow is public.
     */
    val showPolygonSidesPickerDialog: StateFlow<Boolean> = _showPolygonSidesPickerDialog.asStateFlow()

    // 图片浏览器
    private val _imageBrowserState = MutableStateFlow(ImageBrowserState())
    /**
     * showImageBrowser replaces the whole state with the new source type, while hideImageBrowser
     * only clears isVisible and keeps the last source type.
     */
    val imageBrowserState: StateFlow<ImageBrowserState> = _imageBrowserState.asStateFlow()

    // 资源浏览器（发现频道）
    private val _showResourceBrowser = MutableStateFlow(false)
    val showResourceBrowser: StateFlow<Boolean> = _showResourceBrowser.asStateFlow()

    // 画布上的图片浮层（可移动、已锁定、正在编辑），由 ImageEditorManager 管理
    val imageEditorManager = ImageEditorManager()
    val movableImageStates: StateFlow<List<ImageEditorState>> get() = imageEditorManager.movableImageStates
    val lockedImageStates: StateFlow<List<ImageEditorState>> get() = imageEditorManager.lockedImageStates
    val activeImageEditorState: StateFlow<ImageEditorState?> get() = imageEditorManager.activeImageEditorState
    /**
     * Canvas transform last reported through updateCanvasTransformation; until the first report,
     * scale 1 and a zero offset are used.
     */
    private var canvasScale = 1f
    private var canvasOffset = Offset.Zero

    fun getMovableImageState(id: String): ImageEditorState? = imageEditorManager.getMovableImageState(id)
    fun lockImageState(id: String): ImageEditorState? = imageEditorManager.lockImageState(id)
    fun unlockImageState(id: String): ImageEditorState? = imageEditorManager.unlockImageState(id)
    fun removeImageState(id: String) = imageEditorManager.removeImageState(id)
    fun updateImageRotation(id: String, rotation: Float) = imageEditorManager.updateImageRotation(id, rotation)
    fun updateImageDimensions(id: String, width: Float, height: Float) = imageEditorManager.updateImageDimensions(id, width, height)
    fun toggleImageFlipX(id: String) = imageEditorManager.toggleImageFlipX(id)
    fun cancelImageEditing() = imageEditorManager.finishEditing()

    // 协作：对端锁定、替换或移除的图片
    fun upsertLockedCollaborationImageState(state: ImageEditorState) = imageEditorManager.upsertLockedImageState(state)
    fun replaceLockedCollaborationImageStates(states: List<ImageEditorState>) = imageEditorManager.setLockedImageStates(states)
    fun removeCollaborationImageState(id: String) = imageEditorManager.removeImageState(id)

    // 文本编辑器：活动编辑器和可移动文本都由 TextEditorManager 持有
    val textEditorManager = TextEditorManager()
    val activeTextEditorState = textEditorManager.activeTextEditorState
    val movableTextStates = textEditorManager.movableTextStates
    fun updateText(text: String) = textEditorManager.updateText(text)
    fun updateTextColor(color: Color) = textEditorManager.updateTextColor(color)
    fun updateFontSize(fontSize: TextUnit, context: Context) = textEditorManager.updateFontSize(fontSize, context)
    fun finishEditing() = textEditorManager.finishEditing()
    fun cancelEditing() = textEditorManager.cancelEditing()

    // ---------------------------------------------------------------- 浮层持久化

    /** 一页浮层的快照：已提交的文字、正在编辑的文字、可移动图片与已锁定的图片。 */
    data class OverlaySnapshot(
        val texts: List<TextEditorState>,
        val pendingText: TextEditorState?,
        val images: List<ImageEditorState>,
        val pencilImages: List<ImageEditorState>,
    )

    // 浮层自动保存所绑定的页面（bindOverlayPage 设置；未绑定时快照不保存）
    var overlayContext: Context? = null
        private set
    /**
     * Both ids are also null during bindOverlayPage, from just after the flush until the new
     * page's overlays are in place, so neither flush nor autosave writes in that window.
     */
    var overlayDocumentId: String? = null
        private set
    var overlayPageId: String? = null
        private set
    // 为 true 时跳过下一次快照的保存（由 OverlayAutoSaveCollector 消耗）
    var skipNextOverlayAutosave = false

    /**
     * combine emits once all four flows have a value and again on each change to any of them; the
     * collector drops snapshots taken while no page is bound and does not queue them.
     */
    init {
        // Every change of the text and image overlays is saved for the bound page.
        viewModelScope.launch {
            // The collection runs in viewModelScope and is cancelled with it when the ViewModel is
            // cleared.
            combine(
                textEditorManager.movableTextStates,
                textEditorManager.activeTextEditorState,
                imageEditorManager.movableImageStates,
                imageEditorManager.lockedImageStates,
                ::combineOverlaySnapshot
            ).collect(OverlayAutoSaveCollector(this@ToolsViewModel))
        }
    }

    /**
     * Reads the current values of the same four flows as the autosave, giving the same snapshot
     * shape without waiting for an emission.
     */
    private fun currentOverlaySnapshot() = combineOverlaySnapshot(
        textEditorManager.movableTextStates.value,
        textEditorManager.activeTextEditorState.value,
        imageEditorManager.movableImageStates.value,
        imageEditorManager.lockedImageStates.value
    )

    /**
     * Page file name shared by save and load, e.g. document d1 and page p2 give overlay_d1_p2.
     */
    private fun overlayFileName(documentId: String, pageId: String) = "overlay_${documentId}_$pageId"

    /** Converts a snapshot to its stored form; the text being edited is stored with the others. */
    fun snapshotOverlayBundle(snapshot: OverlaySnapshot): OverlayBundle = OverlayBundle(
        texts = (snapshot.texts + listOfNotNull(snapshot.pendingText)).map { text ->
            TextOverlayPersisted(
                id = text.id,
                text = text.text,
                x = text.position.x,
                y = text.position.y,
                colorValue = text.color.toArgb().toLong(),
                fontSizeSp = text.fontSize.value,
                fontWeight = text.fontWeight.weight,
                fontStyle = text.fontStyle.value,
                rotation = text.rotation,
                scale = text.scale,
                width = text.width,
                isVisible = text.isVisible,
                isPlaceholderText = text.isPlaceholderText
            )
        },
        images = (snapshot.images + snapshot.pencilImages).map { image ->
            ImageOverlayPersisted(
                id = image.id,
                uri = image.uri.toString(),
                x = image.position.x,
                y = image.position.y,
                width = image.width,
                height = image.height,
                rotation = image.rotation,
                flipX = image.flipX,
                scale = image.scale,
                aspectRatio = image.aspectRatio,
                overlayTool = image.overlayTool?.name,
                scaleAnchor = image.scaleAnchor.name,
                isLocked = image.isLocked
            )
        }
    )

    /**
     * Creates a PersistenceManager for each save and writes the bundle as JSON under the page's
     * file name.
     */
    suspend fun saveOverlayBundle(context: Context, documentId: String, pageId: String, bundle: OverlayBundle) {
        PersistenceManager(context).saveAsJson(bundle, overlayFileName(documentId, pageId))
    }

    /** Saves the bound page's overlays now, e.g. before the page or the session is left. */
    fun flushOverlayPersistence() {
        val context = overlayContext ?: return
        val documentId = overlayDocumentId ?: return
        val pageId = overlayPageId ?: return
        // The snapshot is built before launching, so the saved bundle is the state at this call,
        // even if bindOverlayPage replaces the overlays right after.
        val bundle = snapshotOverlayBundle(currentOverlaySnapshot())
        // The write is launched and not awaited, so the function returns before the bundle is on
        // disk.
        viewModelScope.launch { saveOverlayBundle(context, documentId, pageId, bundle) }
    }

    /**
     * Binds the overlays to a page: the previous page's overlays are saved, the new page's stored
     * texts and images are put back, and from then on every change is saved for this page.
     */
    suspend fun bindOverlayPage(context: Context, documentId: String, pageId: String) {
        // Rebinding the current page returns at once, so its live overlays are neither flushed nor
        // reloaded from file.
        if (documentId == overlayDocumentId && pageId == overlayPageId) return
        // The flush runs while the ids still name the previous page, so that page's overlays are
        // saved under its own file.
        flushOverlayPersistence()
        // Clearing the ids before the load keeps autosave from writing to the previous page while
        // the new bundle loads and the managers are refilled.
        overlayDocumentId = null
        overlayPageId = null
        // A null result from loadFromJson falls back to an empty bundle, so a page without a saved
        // file starts with no overlays.
        val bundle = PersistenceManager(context).loadFromJson(overlayFileName(documentId, pageId), OverlayBundle::class)
            ?: OverlayBundle()
        // Texts come back committed, with previousPosition equal to position, so a text that was
        // being edited when saved returns as an ordinary text. colorValue holds a signed ARGB int
        // widened to Long, so toInt restores it; -16777216 round-trips unchanged.
        val texts = bundle.texts.map { text ->
            TextEditorState(
                id = text.id,
                isVisible = text.isVisible,
                text = text.text,
                position = Offset(text.x, text.y),
                color = Color(text.colorValue.toInt()),
                fontSize = text.fontSizeSp.sp,
                fontWeight = FontWeight(text.fontWeight),
                fontStyle = FontStyle(text.fontStyle),
                rotation = text.rotation,
                scale = text.scale,
                isCommitted = true,
                width = text.width,
                isPlaceholderText = text.isPlaceholderText,
                previousPosition = Offset(text.x, text.y)
            )
        }
        // An overlayTool name not found in ToolType.entries becomes null, and an unknown
        // scaleAnchor name becomes TopLeft.
        val images = bundle.images.map { image ->
            ImageEditorState(
                id = image.id,
                uri = Uri.parse(image.uri),
                position = Offset(image.x, image.y),
                scale = image.scale,
                width = image.width,
                height = image.height,
                rotation = image.rotation,
                flipX = image.flipX,
                aspectRatio = image.aspectRatio,
                isLocked = image.isLocked,
                overlayTool = image.overlayTool?.let { name -> ToolType.entries.find { it.name == name } },
                scaleAnchor = ScaleAnchor.entries.find { it.name == image.scaleAnchor } ?: ScaleAnchor.TopLeft
            )
        }
        // Any open editors are closed before the lists are replaced, so nothing from the previous
        // page stays in an editor.
        textEditorManager.setActiveTextEditorState(null)
        textEditorManager.setMovableTextStates(texts)
        imageEditorManager.setActiveImageEditorState(null)
        // Stored images are split by isLocked, the flag snapshotOverlayBundle wrote for each
        // image.
        imageEditorManager.setMovableImageStates(images.filterNot { it.isLocked })
        imageEditorManager.setLockedImageStates(images.filter { it.isLocked })
        // The applicationContext is kept so that the ViewModel does not retain the caller's
        // Activity between binds.
        overlayContext = context.applicationContext
        overlayDocumentId = documentId
        // The ids are set last, so autosave resumes only once the managers hold the new page's
        // overlays.
        overlayPageId = pageId
    }

    /** 画布当前缩放与平移，锁定图片和文字落到画布时用来换算到画布坐标（由 canvasTransformCollector 送来）。 */
    fun updateCanvasTransformation(scale: Float, offset: Offset) {
        canvasScale = scale
        canvasOffset = offset
    }

    /** 清除所有文字与图片浮层（清空整个画布时与绘图层一起清掉）。 */
    fun clearFloatingLayers() {
        textEditorManager.clearAll()
        imageEditorManager.clearAll()
    }

    /**
     * 导出与协作用的图片浮层快照：已锁定的、可移动的，以及正在编辑的图片（同一 id 只取一次）。
     */
    fun snapshotExportImageOverlays(): List<ImageEditorState> =
        (lockedImageStates.value + movableImageStates.value + listOfNotNull(activeImageEditorState.value))
            .distinctBy { it.id }

    /** 把可移动图片烘焙进当前页（见 ImageEditorManager.applyImageToCanvas）。 */
    suspend fun applyImageToCanvas(id: String, canvasViewModel: CanvasViewModel, context: Context): Boolean =
        imageEditorManager.applyImageToCanvas(id, canvasViewModel, context, canvasScale, canvasOffset)

    /**
     * 内容剪切或图层绘制的结果：把切下的位图作为可移动图层放回原处。bounds 与 position 是画布
     * 坐标，按当前缩放与平移换算到屏幕（以页面中心为缩放中心）；宽高存为 dp。
     */
    suspend fun addImagetoPositon(
        context: Context,
        bitmap: Bitmap?,
        bounds: RectF?,
        position: Offset,
        pageSize: Size
    ) {
        // A null bitmap is ignored and nothing is saved or added.
        if (bitmap == null) return
        // saveBitmapAsTemporaryFile rethrows any failure, so an exception here reaches the caller
        // and no image is added.
        val uri = saveBitmapAsTemporaryFile(context, bitmap)
        val density = context.resources.displayMetrics.density
        // A non-finite or non-positive canvas scale is treated as 1.
        val scale = canvasScale.takeIf { it.isFinite() && it > 0f } ?: 1f
        val center = Offset(pageSize.width / 2f, pageSize.height / 2f)
        // Canvas to screen, scaling about the page centre and then shifting by the offset: a
        // 1000x800 page, position (600, 400), scale 2 and offset (10, 0) give (100*2 + 500 + 10,
        // 0*2 + 400) = (710, 400).
        val screenPosition = Offset(
            (position.x - center.x) * scale + center.x + canvasOffset.x,
            (position.y - center.y) * scale + center.y + canvasOffset.y
        )
        // The size comes from bounds when given and from the bitmap otherwise, in pixels
        // multiplied by the canvas scale.
        val widthPx = (bounds?.width() ?: bitmap.width.toFloat()) * scale
        val heightPx = (bounds?.height() ?: bitmap.height.toFloat()) * scale
        // Dividing by the density turns pixels into dp: widthPx 300, heightPx 150 and density 2
        // give 150 x 75 dp with aspect ratio 2. The ratio uses a height of at least 1 px and is
        // itself floored at 0.01.
        imageEditorManager.addImage(
            ImageEditorState(
                uri = uri,
                position = screenPosition,
                width = widthPx / density,
                height = heightPx / density,
                aspectRatio = (widthPx / heightPx.coerceAtLeast(1f)).coerceAtLeast(0.01f)
            )
        )
    }

    /** 从图片浏览器选中的图片作为可移动图层放到页面上。 */
    suspend fun onImageSelected(context: Context, pageSize: Size, bitmap: Bitmap, sourceType: SourceType) {
        addImageAsFloatingLayer(context, bitmap, pageSize)
    }

    /**
     * 把位图存为临时图片，作为可移动图层放在页面中央：宽度不超过页面一半（dp），位置为像素。
     */
    suspend fun addImageAsFloatingLayer(context: Context, bitmap: Bitmap, pageSize: Size) {
        val uri = saveBitmapAsTemporaryFile(context, bitmap)
        val density = context.resources.displayMetrics.density
        // The height is floored at 1 so that a zero-height bitmap cannot cause a division by zero.
        val aspectRatio = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
        // Half the page width in dp caps the width; a zero, infinite or NaN page width falls back
        // to 300 dp.
        val maxWidth = (pageSize.width / density / 2f).takeIf { it.isFinite() && it > 0f } ?: 300f
        // The width is floored at 80 dp. A 1200x600 px bitmap at density 2 on a 1600 px page gives
        // min(600, 400) = 400 dp wide and 200 dp high, while a 40 px bitmap is raised to 80 dp.
        val width = minOf(bitmap.width / density, maxWidth).coerceAtLeast(80f)
        val height = width / aspectRatio
        // The position is in pixels, centred on the page and clamped at 0; for that example on a
        // 1000 px high page it is ((1600 - 800) / 2, (1000 - 400) / 2) = (400, 300).
        imageEditorManager.addImage(
            ImageEditorState(
                uri = uri,
                position = Offset(
                    ((pageSize.width - width * density) / 2f).coerceAtLeast(0f),
                    ((pageSize.height - height * density) / 2f).coerceAtLeast(0f)
                ),
                width = width,
                height = height,
                aspectRatio = aspectRatio
            )
        )
    }

    /**
     * 编辑器里导入另一张图片：替换正在编辑的图片（保留位置与宽度）；没有在编辑的图片时新增一张。
     */
    suspend fun addImageFromUri(context: Context, uri: Uri) {
        // inJustDecodeBounds reads only the size into outWidth and outHeight without allocating
        // pixels; the return value of decodeStream is ignored.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The stream is opened and read on the IO dispatcher; the options object is filled in
        // place.
        withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        }
        // When the stream cannot be opened or the data is not an image, the size stays
        // non-positive and nothing changes.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return
        val aspectRatio = bounds.outWidth.toFloat() / bounds.outHeight
        val active = imageEditorManager.activeImageEditorState.value
        if (active != null) {
            // Replacing keeps the active image's position and width and derives the height from
            // the new ratio: width 300 with a ratio of 1.5 gives height 200.
            imageEditorManager.upsertImageState(
                active.copy(uri = uri, height = active.width / aspectRatio, aspectRatio = aspectRatio)
            )
        } else {
            // A new image gets height 300 divided by the ratio; its width and position are the
            // defaults of ImageEditorState.
            imageEditorManager.addImage(
                ImageEditorState(uri = uri, height = 300f / aspectRatio, aspectRatio = aspectRatio)
            )
        }
    }

    /**
     * 把编辑器的裁剪结果写回正在编辑的图片：applyCrop 时按归一化矩形裁出新图片并按比例缩小宽高；
     * 拉伸、旋转和翻转已在状态里。成功时返回 true。
     */
    suspend fun applyActiveImageEditorResultToStage(
        context: Context,
        applyCrop: Boolean,
        cropX: Float,
        cropY: Float,
        cropW: Float,
        cropH: Float,
    ): Boolean {
        // With no image in the editor there is nothing to apply, so the result is false.
        val state = imageEditorManager.activeImageEditorState.value ?: return false
        val crop = normalizeImageCropRect(cropX, cropY, cropW, cropH)
        // Without a crop, or when the crop covers the whole image, the state already holds every
        // edit, so this counts as success without touching the file.
        if (!applyCrop || isFullImageCrop(crop)) return true
        // Any exception from cropActiveImageResult is logged and turned into null. A null result
        // ends the call with false and leaves the state unchanged.
        val result = try {
            cropActiveImageResult(context, state, crop)
        } catch (e: Exception) {
            Log.e(TAG, "Error cropping image", e)
            null
        } ?: return false
        // The displayed size shrinks by the crop ratios and is floored at 50. Width 400 with
        // widthRatio 0.25 gives 100, while widthRatio 0.1 gives 50. The aspect ratio is then
        // recomputed from the clamped sizes.
        val width = (state.width * result.widthRatio).coerceAtLeast(50f)
        val height = (state.height * result.heightRatio).coerceAtLeast(50f)
        imageEditorManager.upsertImageState(
            state.copy(uri = result.uri, width = width, height = height, aspectRatio = width / height)
        )
        return true
    }

    suspend fun applyTextToCanvas(id: String, canvasViewModel: CanvasViewModel, context: Context) =
        textEditorManager.applyTextToCanvas(id, canvasViewModel, context, canvasScale, canvasOffset)

    /**
     * 把可移动文字按锁定时的样子画成图片，作为锁定图层放在 preview.position（调用方已换算到画布坐标），
     * 并移除该文字。宽高换算成 dp 再除以画布缩放，旋转和缩放沿用文字框。没有该文字时返回 null。
     */
    suspend fun lockTextStateAsImage(
        id: String,
        context: Context,
        canvasScale: Float,
        preview: TextPreviewSnapshot
    ): ImageEditorState? {
        val textState = movableTextStates.value.find { it.id == id } ?: return null
        // Each side is at least 1 px because createBitmap rejects zero or negative sizes.
        val bitmap = Bitmap.createBitmap(
            preview.size.width.coerceAtLeast(1),
            preview.size.height.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        // The Compose canvas wraps the Android bitmap, so painting the paragraph draws straight
        // into its pixels.
        val canvas = androidx.compose.ui.graphics.Canvas(bitmap.asImageBitmap())
        // The translate places the text at textOffset inside the bitmap before painting.
        canvas.translate(preview.textOffset.x, preview.textOffset.y)
        preview.layout.multiParagraph.paint(canvas, color = preview.color)
        val uri = saveBitmapAsTemporaryFile(context, bitmap)
        val density = context.resources.displayMetrics.density
        // This uses the canvasScale argument, which shadows the field: 400 px at density 2 and
        // scale 0.5 give 400 / 2 / 0.5 = 400 dp.
        val width = bitmap.width / density / canvasScale
        val height = bitmap.height / density / canvasScale
        val lockedState = ImageEditorState(
            uri = uri,
            position = preview.position,
            scale = textState.scale,
            width = width,
            height = height,
            rotation = textState.rotation,
            aspectRatio = width / height,
            isLocked = true
        )
        imageEditorManager.upsertLockedImageState(lockedState)
        textEditorManager.removeTextState(id)
        return lockedState
    }

    /**
     * Guards initPersistenceManager for each ViewModel instance. It is set before reading, so a
     * later call never reloads over changes made since.
     */
    private var settingsLoaded = false

    /**
     * Reads the saved tool settings once; later calls do nothing.
     */
    fun initPersistenceManager(context: Context) {
        if (settingsLoaded) return
        settingsLoaded = true
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Each key overrides the in-memory default only when present; a missing key leaves that
        // part as it was.
        prefs.getString(KEY_CUSTOM_TOOLS, null)?.let { saved ->
            _toolListsState.value = _toolListsState.value.copy(customTools = decodeToolTypes(saved))
        }
        prefs.getString(KEY_CUSTOM_SYSTEM_TOOLS, null)?.let { saved ->
            _toolListsState.value = _toolListsState.value.copy(customSystemTools = decodeToolTypes(saved))
        }

        val defaults = BottomToolbarState()
        // Quick colours are comma-separated ARGB ints such as "-16777216,-65536". Entries that do
        // not parse are dropped, and an empty result falls back to the defaults. Widths are read
        // the same way, as floats.
        val colors = prefs.getString(KEY_QUICK_COLORS, null)
            ?.split(",")?.mapNotNull { it.toIntOrNull()?.let { argb -> Color(argb) } }
            ?.takeIf { it.isNotEmpty() } ?: defaults.quickColors
        val widths = prefs.getString(KEY_QUICK_STROKE_WIDTHS, null)
            ?.split(",")?.mapNotNull { it.toFloatOrNull() }
            ?.takeIf { it.isNotEmpty() } ?: defaults.quickStrokeWidths
        // The saved indices are clamped to the loaded lists, so an index of 7 with five colours
        // selects index 4.
        _bottomToolbarState.value = defaults.copy(
            quickColors = colors,
            quickStrokeWidths = widths,
            selectedColorIndex = prefs.getInt(KEY_COLOR_INDEX, defaults.selectedColorIndex)
                .coerceIn(0, colors.size - 1),
            selectedStrokeWidthIndex = prefs.getInt(KEY_STROKE_INDEX, defaults.selectedStrokeWidthIndex)
                .coerceIn(0, widths.size - 1)
        )

        _leftToolbarState.value = LeftToolbarState(
            isFocused = prefs.getBoolean(KEY_LEFT_TOOLBAR_FOCUSED, false)
        )

        // Missing keys keep the values already in the current config.
        val config = _toolConfig.value
        _toolConfig.value = config.copy(
            eraseAutoReturn = prefs.getBoolean(KEY_ERASE_AUTO_RETURN, config.eraseAutoReturn),
            laserQuickDisappear = prefs.getBoolean(KEY_LASER_QUICK_DISAPPEAR, config.laserQuickDisappear),
            confirmBeforeClearCanvas = prefs.getBoolean(KEY_CONFIRM_CLEAR_CANVAS, config.confirmBeforeClearCanvas),
            confirmBeforeDeleteDrawingLayer =
                prefs.getBoolean(KEY_CONFIRM_DELETE_LAYER, config.confirmBeforeDeleteDrawingLayer)
        )
    }

    /**
     * Blank pieces and names not in ToolType.entries are dropped, while order and duplicates are
     * kept, so "Pen,,Eraser" gives [Pen, Eraser].
     */
    private fun decodeToolTypes(saved: String): List<ToolType> =
        saved.split(",").filter { it.isNotBlank() }.mapNotNull { name ->
            ToolType.entries.find { it.name == name }
        }

    /**
     * apply() commits in memory at once and writes to disk in the background, so the caller is not
     * blocked.
     */
    private fun saveToolLists(context: Context) {
        val state = _toolListsState.value
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_CUSTOM_TOOLS, state.customTools.joinToString(",") { it.name })
            .putString(KEY_CUSTOM_SYSTEM_TOOLS, state.customSystemTools.joinToString(",") { it.name })
            .apply()
    }

    private fun saveBottomToolbar(context: Context) {
        val state = _bottomToolbarState.value
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_QUICK_COLORS, state.quickColors.joinToString(",") { it.toArgb().toString() })
            .putString(KEY_QUICK_STROKE_WIDTHS, state.quickStrokeWidths.joinToString(","))
            .putInt(KEY_COLOR_INDEX, state.selectedColorIndex)
            .putInt(KEY_STROKE_INDEX, state.selectedStrokeWidthIndex)
            .apply()
    }

    /**
     * Each toggle below saves all four switches, not only the one it changed.
     */
    private fun saveToolConfig(context: Context) {
        val config = _toolConfig.value
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ERASE_AUTO_RETURN, config.eraseAutoReturn)
            .putBoolean(KEY_LASER_QUICK_DISAPPEAR, config.laserQuickDisappear)
            .putBoolean(KEY_CONFIRM_CLEAR_CANVAS, config.confirmBeforeClearCanvas)
            .putBoolean(KEY_CONFIRM_DELETE_LAYER, config.confirmBeforeDeleteDrawingLayer)
            .apply()
    }

    // ---------------------------------------------------------------- 工具选择

    /**
     * Applies a tool picked from a toolbar, the shortcut bar or a tool list. Import tools hand
     * on to the host's [ImageSelectionCallback] or open a browser; the auxiliary tools toggle
     * their switch; every other tool becomes the primary (drawing) tool.
     */
    fun setCurrentTool(
        context: Context,
        pageSize: Size,
        toolType: ToolType,
        imageSelectionCallback: ImageSelectionCallback? = null
    ) {
        // Import and browser tools, Text and Protractor leave toolConfig as it is; only the
        // auxiliary, RegularPolygon and default branches change it.
        when (toolType) {
            // Image process mode is turned off before launching; without a callback these three
            // tools do nothing.
            ToolType.InsertPhotos -> {
                imageSelectionCallback?.setImageProcessMode(false)
                imageSelectionCallback?.launchGallery()
            }
            ToolType.InsertCamera -> {
                imageSelectionCallback?.setImageProcessMode(false)
                imageSelectionCallback?.launchCamera()
            }
            ToolType.ExternalImageCrop -> {
                imageSelectionCallback?.setImageProcessMode(false)
                imageSelectionCallback?.launchImageEditKit()
            }
            ToolType.Sticker -> showImageBrowser(SourceType.EMOJI)
            ToolType.Cartoon -> showImageBrowser(SourceType.KID_SKETCHING)
            ToolType.Mathematical -> showImageBrowser(SourceType.MATHEMATICS)
            ToolType.Chemistry -> showImageBrowser(SourceType.CHEMISTRY)
            ToolType.Physical -> showImageBrowser(SourceType.PHYSICS)
            ToolType.ResourceBrowser -> _showResourceBrowser.value = true
            // 文本：在页面上打开一个新的文本编辑框，用当前颜色
            // Box positions are screen positions: on the infinite canvas, whose page is the world, the box
            // opens in the middle of the screen.
            ToolType.Text -> textEditorManager.createNewTextEditor(
                context, getCurrentColor(), 200f,
                DisplayUtils.getScreenSize(context).let { Size(minOf(pageSize.width, it.width), minOf(pageSize.height, it.height)) }
            )
            // 量角器：作为可移动图片浮层放上或再次点按时取下
            ToolType.Protractor -> {
                // A second tap on the protractor removes the existing overlay instead of adding
                // another.
                if (imageEditorManager.hasOverlayTool(toolType)) {
                    imageEditorManager.removeOverlayTool(toolType)
                } else {
                    // The overlay image is the drawable resource addressed by an android.resource
                    // URI of this package.
                    imageEditorManager.addImage(
                        ImageEditorState(
                            uri = Uri.parse("android.resource://${context.packageName}/${R.drawable.draw_protractor_big}"),
                            overlayTool = toolType
                        )
                    )
                }
            }
            // Auxiliary tools are toggled through ToolConfig.toggleAuxiliaryTool instead of
            // becoming the primary tool.
            ToolType.Dash, ToolType.Fill, ToolType.TransparentColor, ToolType.Layer, ToolType.LaserPen ->
                _toolConfig.value = _toolConfig.value.toggleAuxiliaryTool(toolType)
            ToolType.RegularPolygon -> {
                // The polygon becomes the primary tool, and the sides dialog opens at the same
                // time.
                _toolConfig.value = _toolConfig.value.withPrimaryTool(toolType)
                _showPolygonSidesPickerDialog.value = true
            }
            else -> _toolConfig.value = _toolConfig.value.withPrimaryTool(toolType)
        }
    }

    /**
     * A tap on an active-tool icon of the left toolbar: an auxiliary tool is switched off again,
     * any other tool is made the primary tool.
     */
    fun selectTool(tool: Tool) {
        // Mirrors the auxiliary, RegularPolygon and default branches of setCurrentTool; it needs
        // no Context because it opens no browser or editor.
        when (tool.type) {
            ToolType.Dash, ToolType.Fill, ToolType.TransparentColor, ToolType.Layer, ToolType.LaserPen ->
                _toolConfig.value = _toolConfig.value.toggleAuxiliaryTool(tool.type)
            ToolType.RegularPolygon -> {
                _toolConfig.value = _toolConfig.value.withPrimaryTool(tool.type)
                _showPolygonSidesPickerDialog.value = true
            }
            else -> _toolConfig.value = _toolConfig.value.withPrimaryTool(tool.type)
        }
    }

    fun updatePreviousTool() {
        _toolConfig.value = _toolConfig.value.updatePreviousTool()
    }

    /**
     * Back to the pen, e.g. after a content cut or a finished erase. An erase returns to the pen
     * only while auto-return is on.
     */
    fun resetToDefaultTool() {
        val config = _toolConfig.value
        // An eraser with auto-return off stays selected. Any other primary tool, or the eraser
        // with auto-return on, switches to the pen.
        if (config.primaryTool == ToolType.Eraser && !config.eraseAutoReturn) return
        _toolConfig.value = config.withPrimaryTool(ToolType.Pen)
    }

    fun toggleEraseAutoReturn(context: Context) {
        _toolConfig.value = _toolConfig.value.toggleEraseAutoReturn()
        saveToolConfig(context)
    }

    fun setLaserQuickDisappear(context: Context, enabled: Boolean) {
        _toolConfig.value = _toolConfig.value.withLaserQuickDisappear(enabled)
        saveToolConfig(context)
    }

    fun toggleConfirmBeforeClearCanvas(context: Context) {
        _toolConfig.value = _toolConfig.value.toggleConfirmBeforeClearCanvas()
        saveToolConfig(context)
    }

    fun toggleConfirmBeforeDeleteDrawingLayer(context: Context) {
        _toolConfig.value = _toolConfig.value.toggleConfirmBeforeDeleteDrawingLayer()
        saveToolConfig(context)
    }

    /** Sides of the next regular polygon (3..100). */
    fun withNumberofSide(numberOfSide: Int) {
        _toolConfig.value = _toolConfig.value.withNumberOfSide(numberOfSide)
    }

    fun showEraserSettings() {
        _showEraserSettings.value = true
    }

    fun hideEraserSettings() {
        _showEraserSettings.value = false
    }

    fun toggleLeftToolbarFocus(context: Context) {
        _leftToolbarState.value = _leftToolbarState.value.copy(isFocused = !_leftToolbarState.value.isFocused)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_LEFT_TOOLBAR_FOCUSED, _leftToolbarState.value.isFocused)
            .apply()
    }

    fun showImageBrowser(sourceType: SourceType) {
        _imageBrowserState.value = ImageBrowserState(isVisible = true, sourceType = sourceType)
    }

    fun hideImageBrowser() {
        _imageBrowserState.value = _imageBrowserState.value.copy(isVisible = false)
    }

    fun hideResourceBrowser() {
        _showResourceBrowser.value = false
    }

    // ---------------------------------------------------------------- 颜色与笔宽

    val currentColor: Color
        @JvmName("currentColorValue") get() = getCurrentColor()

    val currentWidth: Float
        @JvmName("currentWidthValue") get() = getCurrentWidth()

    fun getCurrentColor(): Color {
        val state = _bottomToolbarState.value
        // Falls back to black when the selected index has no colour.
        return state.quickColors.safeGet(state.selectedColorIndex) ?: Color.Black
    }

    fun getCurrentWidth(): Float {
        val state = _bottomToolbarState.value
        // Falls back to width 2 when the selected index has no width.
        return state.quickStrokeWidths.safeGet(state.selectedStrokeWidthIndex) ?: 2f
    }

    fun selectColor(index: Int) {
        // Out-of-range indices are ignored, and nothing is saved here; setCurrentColorIndex does
        // the saving and still writes when the index was ignored.
        if (index !in _bottomToolbarState.value.quickColors.indices) return
        _bottomToolbarState.value = _bottomToolbarState.value.copy(selectedColorIndex = index)
    }

    fun selectStrokeWidth(index: Int) {
        if (index !in _bottomToolbarState.value.quickStrokeWidths.indices) return
        _bottomToolbarState.value = _bottomToolbarState.value.copy(selectedStrokeWidthIndex = index)
    }

    fun setCurrentColorIndex(index: Int, context: Context) {
        selectColor(index)
        saveBottomToolbar(context)
    }

    fun setCurrentStrokeIndex(index: Int, context: Context) {
        selectStrokeWidth(index)
        saveBottomToolbar(context)
    }

    /** Shows a colour in the long-pressed slot while the picker is open, without saving it. */
    fun previewQuickColor(index: Int, color: Color) {
        val state = _bottomToolbarState.value
        if (index !in state.quickColors.indices) return
        // The list is copied and changed, so the new state is a fresh value for the StateFlow; the
        // changed slot is also selected.
        val colors = state.quickColors.toMutableList().also { it[index] = color }
        _bottomToolbarState.value = state.copy(quickColors = colors, selectedColorIndex = index)
    }

    /** Stores a picked colour in its quick slot and selects that slot. */
    fun setQuickColor(index: Int, color: Color, context: Context) {
        // Previewing and saving share one path; an out-of-range index changes nothing, but the
        // unchanged state is still written.
        previewQuickColor(index, color)
        saveBottomToolbar(context)
    }

    /** Stores a picked width in its quick slot and selects that slot. */
    fun setQuickStrokeWidth(index: Int, width: Float, context: Context) {
        val state = _bottomToolbarState.value
        if (index !in state.quickStrokeWidths.indices) return
        val widths = state.quickStrokeWidths.toMutableList().also { it[index] = width }
        _bottomToolbarState.value = state.copy(quickStrokeWidths = widths, selectedStrokeWidthIndex = index)
        saveBottomToolbar(context)
    }

    // ---------------------------------------------------------------- 快捷工具


    /** Inserts a tool at [position] (clamped to the list); a tool already present is kept where it is. */
    fun addCustomTool(toolType: ToolType, position: Int, context: Context) {
        val state = _toolListsState.value
        // A tool is rejected when it is already a shortcut or not selectable, so Pages and Files
        // never get in, and nothing is saved.
        if (toolType in state.customTools || toolType !in state.selectableCustomToolSet()) return
        val tools = state.customTools.toMutableList()
        // The position is clamped into 0..size: with three shortcuts, 10 appends at index 3 and -2
        // inserts at 0.
        tools.add(position.coerceIn(0, tools.size), toolType)
        _toolListsState.value = state.copy(customTools = tools)
        saveToolLists(context)
    }

    fun removeCustomTool(toolType: ToolType, context: Context) {
        val tools = _toolListsState.value.customTools.toMutableList()
        // Only a successful removal updates the state and saves; an absent tool changes nothing.
        if (tools.safeRemove(toolType)) {
            _toolListsState.value = _toolListsState.value.copy(customTools = tools)
            saveToolLists(context)
        }
    }

    fun addCustomSystemTool(toolType: ToolType, context: Context) {
        val state = _toolListsState.value
        // A system shortcut must be offered in tobeSelectedSystemTools and is appended at the end.
        if (toolType in state.customSystemTools || toolType !in state.tobeSelectedSystemTools) return
        _toolListsState.value = state.copy(customSystemTools = state.customSystemTools + toolType)
        saveToolLists(context)
    }

    fun removeCustomSystemTool(toolType: ToolType, context: Context) {
        val tools = _toolListsState.value.customSystemTools.toMutableList()
        // indexOf gives -1 for an absent tool, which safeRemoveAt rejects, so nothing is saved.
        if (tools.safeRemoveAt(tools.indexOf(toolType))) {
            _toolListsState.value = _toolListsState.value.copy(customSystemTools = tools)
            saveToolLists(context)
        }
    }

    /** 图片编辑结果渲染出的位图及其显示宽高（dp）。 */
    data class RenderedImageEditorBitmap(
        val bitmap: Bitmap,
        val renderedWidth: Float,
        val renderedHeight: Float
    )
}

/**
 * One builder serves both the combine transform and currentOverlaySnapshot, so both paths map the
 * four lists to the same fields.
 */
private fun combineOverlaySnapshot(
    texts: List<TextEditorState>,
    pendingText: TextEditorState?,
    images: List<ImageEditorState>,
    pencilImages: List<ImageEditorState>,
): ToolsViewModel.OverlaySnapshot =
    ToolsViewModel.OverlaySnapshot(
        texts = texts,
        pendingText = pendingText,
        images = images,
        pencilImages = pencilImages,
    )

/**
 * Receives each combined overlay snapshot and saves it for the page bound on the ViewModel at the
 * moment of emission.
 */
private class OverlayAutoSaveCollector(
    private val viewModel: ToolsViewModel,
) : FlowCollector<ToolsViewModel.OverlaySnapshot> {
    override suspend fun emit(snapshot: ToolsViewModel.OverlaySnapshot) {
        // Unbound snapshots are dropped before the skip flag is checked, so the flag waits for the
        // first bound snapshot.
        val context = viewModel.overlayContext ?: return
        val documentId = viewModel.overlayDocumentId ?: return
        val pageId = viewModel.overlayPageId ?: return

        // Skips exactly one bound snapshot and resets the flag.
        if (viewModel.skipNextOverlayAutosave) {
            viewModel.skipNextOverlayAutosave = false
            return
        }

        // The save runs inside emit, so the next snapshot is collected only after it returns.
        viewModel.saveOverlayBundle(
            context = context,
            documentId = documentId,
            pageId = pageId,
            bundle = viewModel.snapshotOverlayBundle(snapshot)
        )
    }
}
