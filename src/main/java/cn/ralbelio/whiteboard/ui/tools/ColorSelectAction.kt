/*
 * Commits a color the same way ColorPickAction does, saving it to the long-pressed quick-color
 * slot, applying it to the canvas and recording its ARGB value, but leaves showColorPicker
 * untouched so the picker stays open.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel

internal class ColorSelectAction(
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
    private val canvasViewModel: CanvasViewModel,
    private val proViewModel: ProViewModel,
    private val longPressColorIndex: MutableState<Int>
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        toolsViewModel.setQuickColor(longPressColorIndex.value, color, context)
        canvasViewModel.setColor(color)
        proViewModel.recordColorUsageForBPlan(color.toArgb())
    }
}
