package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel

/**
 * 笔宽按钮的 pointerInput 手势：检测长按与点按。
 * Wires one quick-width button: a long press opens the picker for its slot, and a tap selects its
 * width.
 */
class StrokeWidthTapGestures(
    private val focusedStrokeWidthIndex: Int,
    private val longPressStrokeWidthIndex: MutableState<Int>,
    private val showStrokeWidthPicker: MutableState<Boolean>,
    private val isLastSize: Boolean,
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
    private val canvasViewModel: CanvasViewModel,
    private val proViewModel: ProViewModel,
    private val bottomToolbarState: State<BottomToolbarState>,
) {
    /**
     * Suspends inside detectTapGestures while the pointer input stays active. Both handlers are
     * built once here from this instance's values, so a changed index needs a new instance. Both
     * handlers share the same state holders, so a long press and a last-size tap set the one slot
     * index the picker edits.
     */
    suspend fun invoke(scope: PointerInputScope) {
        val onLongPress = LongPressStrokeWidthAction(focusedStrokeWidthIndex, longPressStrokeWidthIndex, showStrokeWidthPicker)
        val onTap = TapStrokeWidthAction(isLastSize, toolsViewModel, focusedStrokeWidthIndex, context, canvasViewModel, proViewModel, bottomToolbarState, longPressStrokeWidthIndex, showStrokeWidthPicker)
        // A press that fires onLongPress does not also fire onTap.
        scope.detectTapGestures(onLongPress = onLongPress, onTap = onTap)
    }
}
