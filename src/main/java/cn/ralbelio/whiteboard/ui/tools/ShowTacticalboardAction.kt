/*
 * Sets the shared showTacticalboard flag to true when invoked, showing the tactical board.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class ShowTacticalboardAction(
    private val showTacticalboard: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTacticalboard.value = true
    }
}
