/*
 * Callback taking a Boolean: it first calls clearLaserDrawing on the canvas view model, then
 * passes the Context and the value to setLaserQuickDisappear.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel

class LaserQuickDisappearChange(private val canvasViewModel: CanvasViewModel, private val viewModel: ToolsViewModel, private val context: Context) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        canvasViewModel.clearLaserDrawing()
        viewModel.setLaserQuickDisappear(context, enabled)
    }
}
