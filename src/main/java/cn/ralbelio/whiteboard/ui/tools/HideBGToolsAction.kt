/*
 * Clears the shared showBGTools flag when invoked, for any () -> Unit slot.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class HideBGToolsAction(
    private val showBGTools: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBGTools.value = false
    }
}
