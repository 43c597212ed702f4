/*
 * Closes the delete-layer confirmation by clearing its flag, without deleting anything.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

internal class DismissDeleteLayerConfirm(
    private val showDeleteDrawingLayerConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showDeleteDrawingLayerConfirm.value = false }
}
