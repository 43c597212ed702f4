/*
 * Handles a tap on the quick stroke width at index. Tapping the last one also opens the width
 * picker aimed at the final slot; every tap then makes index current and applies and records the
 * resulting width.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel

internal class TapStrokeWidthAction(
    private val isLastSize: Boolean,
    private val toolsViewModel: ToolsViewModel,
    private val index: Int,
    private val context: Context,
    private val canvasViewModel: CanvasViewModel,
    private val proViewModel: ProViewModel,
    private val bottomToolbarState: State<BottomToolbarState>,
    private val longPressStrokeWidthIndex: MutableState<Int>,
    private val showStrokeWidthPicker: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(_offset: Offset) {
        if (isLastSize) {
            // With five quick widths, the picker edits slot 4.
            longPressStrokeWidthIndex.value = bottomToolbarState.value.quickStrokeWidths.size - 1
            showStrokeWidthPicker.value = true
        }
        toolsViewModel.setCurrentStrokeIndex(index, context)
        // Read only after setCurrentStrokeIndex, so any change that call makes to currentWidth is
        // picked up.
        val width = toolsViewModel.currentWidth
        canvasViewModel.setStrokeWidth(width)
        proViewModel.recordPenSizeUsageForBPlan(width)
    }
}
