/*
 * Commits a color chosen in the picker: it goes into a quick-color slot, becomes the canvas color,
 * is recorded with proViewModel as an ARGB int, and then the picker closes.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel

internal class ColorPickAction(
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
    private val canvasViewModel: CanvasViewModel,
    private val proViewModel: ProViewModel,
    private val longPressColorIndex: MutableState<Int>,
    private val showColorPicker: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        // The slot index is read at call time, so it targets whichever slot longPressColorIndex
        // names at that moment.
        toolsViewModel.setQuickColor(longPressColorIndex.value, color, context)
        canvasViewModel.setColor(color)
        proViewModel.recordColorUsageForBPlan(color.toArgb())
        showColorPicker.value = false
    }
}
