/*
 * Sets showTacticalboard to true when invoked; TacticalToolHandler hands it to
 * handleBackgroundSelection.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class TacticalShowTacticalboardAction(
    private val showTacticalboard: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTacticalboard.value = true
    }
}
