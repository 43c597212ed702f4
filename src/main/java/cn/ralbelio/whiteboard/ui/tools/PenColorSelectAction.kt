/*
 * Click handler for a pen slot that does two jobs: it opens the color picker aimed at that slot,
 * and it makes the slot's color current on the tools and canvas view models before recording the
 * color's use.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.toArgb
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel

/** 笔工具 onClick — 打开颜色选择器、设色并记录用色。 */
class PenColorSelectAction(
    private val focusedPenIndex: Int,
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
    private val canvasViewModel: CanvasViewModel,
    private val proViewModel: ProViewModel,
    private val longPressColorIndex: MutableState<Int>,
    private val showColorPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Same writes as the long-press handler, so a click also opens the picker on this slot.
        longPressColorIndex.value = focusedPenIndex
        showColorPicker.value = true
        toolsViewModel.setCurrentColorIndex(focusedPenIndex, context)
        // Read after setCurrentColorIndex, so it is whatever that call made current.
        val color = toolsViewModel.getCurrentColor()
        // The canvas keeps its own color, so it must be set here as well as in the tools view
        // model.
        canvasViewModel.setColor(color)
        // 记录 B 计划的用色。
        proViewModel.recordColorUsageForBPlan(color.toArgb())
    }
}
