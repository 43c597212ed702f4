/*
 * Function object that writes true into the shared laser pen settings flag on each call.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class ShowLaserPenSettings(private val showLaserPenSettings: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLaserPenSettings.value = true
    }
}
