/*
 * Commits a stroke width chosen in the width picker: it is saved into the quick-width slot named
 * by longPressStrokeWidthIndex, applied to the canvas, recorded with proViewModel, and then the
 * picker is closed.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel

internal class StrokeWidthSelectAction(
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
    private val canvasViewModel: CanvasViewModel,
    private val proViewModel: ProViewModel,
    private val longPressStrokeWidthIndex: MutableState<Int>,
    private val showStrokeWidthPicker: MutableState<Boolean>
) : (Float) -> Unit {
    override fun invoke(width: Float) {
        // Uses the slot index current at the moment of the call.
        toolsViewModel.setQuickStrokeWidth(longPressStrokeWidthIndex.value, width, context)
        canvasViewModel.setStrokeWidth(width)
        proViewModel.recordPenSizeUsageForBPlan(width)
        showStrokeWidthPicker.value = false
    }
}
