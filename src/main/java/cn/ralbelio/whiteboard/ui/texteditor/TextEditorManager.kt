/*
 * Holds the text-box state as two StateFlows: the single active editor, or null, and the list of
 * committed, movable boxes. createNewTextEditor and editExistingText fill the active slot, and
 * editExistingText takes the box out of the list. finishEditing moves the active state back into
 * the list as committed, while cancelEditing and hideTextEditor just drop it. applyTextToCanvas
 * passes a committed box to CanvasViewModel with sizes in pixels and then removes it from the
 * list. Font size is saved to SharedPreferences whenever it changes and is read back for each new
 * editor.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 文本编辑器状态管理类
 */
class TextEditorManager {
    // 使用统一的 TextEditorState 来管理当前正在编辑/显示的文本输入状态
    // null 表示当前没有活动的文本编辑器
    private val _activeTextEditorState = MutableStateFlow<TextEditorState?>(null)
    val activeTextEditorState: StateFlow<TextEditorState?> = _activeTextEditorState.asStateFlow()

    // 已提交到画布上的可移动文本状态列表
    private val _movableTextStates = MutableStateFlow<List<TextEditorState>>(emptyList())
    val movableTextStates: StateFlow<List<TextEditorState>> = _movableTextStates.asStateFlow()

    companion object {
        private const val PREFS_NAME = "text_editor_preferences"
        private const val KEY_FONT_SIZE = "font_size"
        // Used when no font size has been saved yet; the value is read back as sp.
        private const val DEFAULT_FONT_SIZE = 24f
    }

    /**
     * 创建一个新的文本编辑器状态
     * @param initialPosition 可选参数，指定文本编辑器的初始位置（如显示在双指中心点）
     */
    fun createNewTextEditor(
        context: Context,
        currentColor: Color,
        defaultWidth: Float,
        pageSize: Size,
        initialPosition: Offset? = null
    ) {
        // Starts from the last saved font size, so each new box reuses the size chosen before.
        val currentFontSize = loadFontSize(context).sp

        // 将dp宽度转换为px
        val density = context.resources.displayMetrics.density
        // defaultWidth is in dp and the state keeps it in dp; the px value is only used for
        // centering, e.g. 200 dp at density 2 on a 1000 px page gives x = (1000 − 400) / 2 = 300.
        val defaultWidthPx = defaultWidth * density

        // 使用传入的初始位置或页面中心
        val pos = initialPosition ?: Offset(
            (pageSize.width - defaultWidthPx) / 2f,
            pageSize.height / 3f
        )

        // position and previousPosition start out equal. The editor opens with keyboard focus, so
        // the last draft is restored into it.
        val newState = TextEditorState(
            id = UUID.randomUUID().toString(),
            isNew = true,
            text = "点击编辑文本",
            position = pos,
            color = currentColor,
            fontSize = currentFontSize,
            scale = 1.0f,
            width = defaultWidth,
            isCommitted = false,
            isEditing = true,
            isKeyboardFocused = true,
            isVisible = true,
            previousPosition = pos
        )
        // Overwrites any active editor without committing it, so a box still being edited is lost
        // unless finishEditing ran first.
        _activeTextEditorState.value = newState
    }

    /**
     * 从SharedPreferences加载字体大小
     */
    private fun loadFontSize(context: Context): Float {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getFloat(KEY_FONT_SIZE, DEFAULT_FONT_SIZE)
    }

    /**
     * 保存字体大小到SharedPreferences
     */
    private fun saveFontSize(context: Context, fontSize: Float) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously, but a later loadFontSize in the same process
        // still reads the new value.
        prefs.edit().putFloat(KEY_FONT_SIZE, fontSize).apply()
    }

    /**
     * 从已提交的可移动文本开始编辑
     */
    fun editExistingText(textStateId: String) {
        // Any current active editor is overwritten, not committed; an unknown id changes neither
        // flow.
        val currentMovableTexts = _movableTextStates.value
        val textToEdit = currentMovableTexts.find { it.id == textStateId }
        if (textToEdit != null) {
            // 从 movableTextStates 列表中移除
            _movableTextStates.update { currentList -> currentList.filterNot { it.id == textStateId } }

            // 设置为活动编辑状态
            _activeTextEditorState.value = textToEdit.copy(
                isEditing = true,
                isKeyboardFocused = true
            )
        }
    }

    /**
     * 结束当前编辑会话，将当前编辑项添加到 movableTextStates 列表中
     */
    fun finishEditing() {
        // Returns without change when no editor is active.
        val currentEditingState = _activeTextEditorState.value ?: return

        // 将当前编辑项标记为已提交，并添加到可移动文本列表中
        val committedState = currentEditingState.copy(isCommitted = true, isEditing = false)
        // Appended at the end, so an existing box that was taken out for editing comes back at the
        // end of the list.
        _movableTextStates.update { it + committedState }

        // 清除活动编辑状态，准备下一次编辑
        _activeTextEditorState.value = null
    }

    /**
     * 取消当前编辑
     */
    fun cancelEditing() {
        // 此处只需清除 active 状态即可
        _activeTextEditorState.value = null
    }

    /**
     * 应用文本到画布
     */
    suspend fun applyTextToCanvas(
        textStateId: String,
        canvasViewModel: CanvasViewModel,
        context: Context,
        scale: Float,
        offset: Offset
    ) {
        // Only committed boxes can be applied; an unknown id, or the active editor's id, returns
        // without drawing. For example, font 24 at density 3 and UI scale 2 gives 72 px / 2 = 36
        // px. A non-finite or non-positive scale counts as 1 for the font, but the raw scale is
        // still passed on. The width is converted to px without dividing by the scale. The box is
        // removed only after the suspend call returns, so if that call throws, the box stays in
        // the list.
        val textState = _movableTextStates.value.find { it.id == textStateId } ?: return

        // ====== 核心字号计算逻辑 ======
        val density = context.resources.displayMetrics.density

        // 1. 获取最终的屏幕缩放率
        val finalScale = if (scale.isInfinite() || scale.isNaN() || scale <= 0f) 1.0f else scale

        // 2. 计算文本框的屏幕像素宽度 (Screen px)
        val rectWidthPx = textState.width * density

        // 3. 计算基准字体大小 (DP 转为 Base Pixel)，不考虑画布缩放
        val baseFontSizePx = textState.fontSize.value * density

        // 4. 最终字号 = 基准字号 / UI 缩放
        val finalFontSizePx = baseFontSizePx / finalScale
        // ========================================================

        // 调用API方法，传递所有必要参数
        canvasViewModel.addTextToCanvasWithScreenCoordinates(
            text = textState.text,
            startPoint = textState.position,
            currentScale = scale, // 传递原始 UI 缩放
            currentCanvasOffset = offset,
            color = textState.color,
            fontSizePx = finalFontSizePx, // 传递最终字体大小
            fontWeight = textState.fontWeight == FontWeight.Bold,
            fontStyle = textState.fontStyle == FontStyle.Italic,
            rotation = textState.rotation,
            width = rectWidthPx // 传递文本框的屏幕像素宽度
        )

        // 从移动列表中移除已应用的文本
        removeTextState(textStateId)
    }

    /**
     * 从移动文本列表中移除文本
     */
    fun removeTextState(textStateId: String) {
        // Drops every entry with this id; an unknown id leaves the list contents unchanged.
        _movableTextStates.update { currentList ->
            currentList.filterNot { it.id == textStateId }
        }
    }

    /**
     * 更新文本内容
     */
    fun updateText(text: String) {
        // Every text change also sets isVisible to false, and the text is no longer the
        // placeholder.
        _activeTextEditorState.update { it?.copy(text = text, isVisible = false, isPlaceholderText = false) }
    }

    /**
     * 更新文本位置（用于已提交的文本）
     */
    fun updateTextPosition(textStateId: String, position: Offset) {
        // Only committed boxes move here; the active editor is not touched, and an unknown id
        // leaves the list contents unchanged.
        _movableTextStates.value = _movableTextStates.value.map { textState ->
            if (textState.id == textStateId) {
                textState.copy(position = position)
            } else {
                textState
            }
        }
    }

    /**
     * 更新文本框宽度
     */
    fun updateWidth(textStateId: String, width: Float) {
        // Stored as given; createNewTextEditor and applyTextToCanvas both treat this width as dp.
        _movableTextStates.value = _movableTextStates.value.map { textState ->
            if (textState.id == textStateId) {
                textState.copy(width = width)
            } else {
                textState
            }
        }
    }

    /**
     * 更新文本框旋转角度
     */
    fun updateRotation(textStateId: String, rotation: Float) {
        // The stored angle is passed unchanged to the canvas by applyTextToCanvas.
        _movableTextStates.update { list ->
            list.map { textState ->
                if (textState.id == textStateId) {
                    textState.copy(rotation = rotation)
                } else {
                    textState
                }
            }
        }
    }

    /**
     * 更新文本颜色
     */
    fun updateTextColor(color: Color) {
        // Style setters like this one only change the active editor; with no active editor they do
        // nothing, and committed boxes keep their style.
        _activeTextEditorState.update { it?.copy(color = color) }
    }

    /**
     * 更新字体大小
     */
    fun updateFontSize(fontSize: TextUnit, context: Context) {
        // The preference is saved even when no editor is active. Only the number is stored, with
        // its unit dropped, and the next createNewTextEditor reads it back as sp.
        _activeTextEditorState.update {
            it?.copy(fontSize = fontSize)
        }
        // 保存字体大小偏好
        saveFontSize(context, fontSize.value)
    }

    /**
     * 更新字体权重
     */
    fun updateFontWeight(fontWeight: FontWeight) {
        _activeTextEditorState.update { it?.copy(fontWeight = fontWeight) }
    }

    /**
     * 更新字体样式
     */
    fun updateFontStyle(fontStyle: FontStyle) {
        _activeTextEditorState.update { it?.copy(fontStyle = fontStyle) }
    }

    /**
     * 设置可移动文本状态列表
     */
    fun setMovableTextStates(states: List<TextEditorState>) {
        // Replaces the whole list; duplicate ids are not checked, and removeTextState would then
        // drop all of them.
        _movableTextStates.value = states
    }

    /**
     * 设置活动文本编辑器状态
     */
    fun setActiveTextEditorState(state: TextEditorState?) {
        // Sets the active slot directly; the previous active state is not committed.
        _activeTextEditorState.value = state
    }

    /**
     * 清除所有状态
     */
    fun clearAll() {
        _movableTextStates.value = emptyList()
        _activeTextEditorState.value = null
    }

    /**
     * 隐藏文本编辑器
     */
    fun hideTextEditor() {
        // Same effect as cancelEditing: the active box is dropped, not committed.
        _activeTextEditorState.value = null
    }

    /**
     * 退出键盘焦点
     */
    fun exitKeyboardFocus() {
        // Leaving keyboard focus commits the box to the movable list instead of discarding it.
        finishEditing()
    }
}
