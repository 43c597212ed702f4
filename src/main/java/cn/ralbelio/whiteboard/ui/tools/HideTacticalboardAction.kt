/*
 * Sets the shared showTacticalboard flag to false when invoked, hiding the tactical board.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class HideTacticalboardAction(
    private val showTacticalboard: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTacticalboard.value = false
    }
}
