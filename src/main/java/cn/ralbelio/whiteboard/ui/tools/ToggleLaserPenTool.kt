/*
 * Toggles the laser pen as an auxiliary tool. It first calls clearLaserDrawing on the canvas view
 * model, then stores the result of calling toggleAuxiliaryTool with LaserPen on the current
 * _toolConfig value.
 */
package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

class ToggleLaserPenTool(private val canvasViewModel: CanvasViewModel, private val viewModel: ToolsViewModel) : () -> Unit {
    override fun invoke() {
        canvasViewModel.clearLaserDrawing()
        viewModel._toolConfig.value = viewModel._toolConfig.value.toggleAuxiliaryTool(ToolType.LaserPen)
    }
}
