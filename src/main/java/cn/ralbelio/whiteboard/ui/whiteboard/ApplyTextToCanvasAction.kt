/*
 * Wraps the tools view model's text-to-canvas step as a standalone suspend action, passing the id,
 * canvas view model and context straight through.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context

import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

suspend fun applyTextToCanvasAction(
    toolsViewModel: ToolsViewModel,
    id: String,
    canvasViewModel: CanvasViewModel,
    context: Context
) {
    toolsViewModel.applyTextToCanvas(id = id, canvasViewModel = canvasViewModel, context = context)
}
