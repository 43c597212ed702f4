/*
 * Function object that sets the shared clear-canvas confirmation flag to false each time it is
 * invoked.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class HideClearCanvasConfirm(private val showClearCanvasConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showClearCanvasConfirm.value = false
    }
}
