/*
 * Click handler for a quick-color slot: it makes the slot's color current on the tools and canvas
 * view models and records its use; when the slot is the last one, it first opens the color picker.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.toArgb
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel

/** 快速颜色 onClick — 最后一项打开颜色选择器；设色并记录用色。 */
class QuickColorSelectAction(
    private val isLastPen: Boolean,
    private val toolsViewModel: ToolsViewModel,
    private val index: Int,
    private val context: Context,
    private val canvasViewModel: CanvasViewModel,
    private val proViewModel: ProViewModel,
    private val bottomToolbarState: State<BottomToolbarState>,
    private val longPressColorIndex: MutableState<Int>,
    private val showColorPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (isLastPen) {
            // The target comes from the current list size, not from index; with three quick colors
            // the picker edits slot 2, and an empty list would give -1.
            longPressColorIndex.value = bottomToolbarState.value.quickColors.size - 1
            showColorPicker.value = true
        }
        // Runs on every click, whether or not the picker was opened above.
        toolsViewModel.setCurrentColorIndex(index, context)
        val color = toolsViewModel.getCurrentColor()
        canvasViewModel.setColor(color)
        proViewModel.recordColorUsageForBPlan(color.toArgb())
    }
}
