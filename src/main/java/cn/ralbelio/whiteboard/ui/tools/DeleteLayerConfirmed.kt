/*
 * Handles confirming the delete-layer dialog. It hides the dialog first, then calls
 * deleteDrawingLayer with the given scope and canvas view model.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel

import kotlinx.coroutines.CoroutineScope

internal class DeleteLayerConfirmed(
    private val showDeleteDrawingLayerConfirm: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val canvasViewModel: CanvasViewModel,
) : () -> Unit {
    override fun invoke() {
        showDeleteDrawingLayerConfirm.value = false
        deleteDrawingLayer(coroutineScope, canvasViewModel)
    }
}
