/*
 * Clears the resizing flag without the width report that OnResizeEnd sends.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState

internal class ResetResizing(
    private val isResizing: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isResizing.value = false
    }
}
