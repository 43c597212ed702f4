/*
 * Handles confirming the clear-canvas dialog. It hides the dialog first, then clears the canvas
 * and the floating layers in one coroutine.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearCanvasConfirmed(
    private val showClearCanvasConfirm: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val canvasViewModel: CanvasViewModel,
    private val viewModel: ToolsViewModel,
) : () -> Unit {
    override fun invoke() {
        showClearCanvasConfirm.value = false
        clearEntireCanvas(coroutineScope, canvasViewModel, viewModel)
    }
}

internal fun clearEntireCanvas(
    scope: CoroutineScope,
    canvasViewModel: CanvasViewModel,
    toolsViewModel: ToolsViewModel
) {
    // One coroutine runs both steps in order, so floating layers are cleared only after
    // clearCanvas returns. The caller returns before either step finishes.
    scope.launch {
        canvasViewModel.clearCanvas()
        toolsViewModel.clearFloatingLayers()
    }
}
