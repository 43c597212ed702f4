/*
 * Function object that sets the delete-drawing-layer settings flag to false when invoked, for any
 * earlier value.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class HideDeleteDrawingLayerSettings(private val showDeleteDrawingLayerSettings: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeleteDrawingLayerSettings.value = false
    }
}
