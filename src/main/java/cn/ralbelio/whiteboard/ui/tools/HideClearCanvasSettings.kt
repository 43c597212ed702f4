/*
 * Function object that writes false into the shared clear-canvas settings flag whenever it is
 * called.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class HideClearCanvasSettings(private val showClearCanvasSettings: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showClearCanvasSettings.value = false
    }
}
