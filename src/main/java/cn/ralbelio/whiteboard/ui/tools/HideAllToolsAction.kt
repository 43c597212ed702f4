/*
 * Sets the shared showAllTools flag to false when invoked, hiding all tools.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class HideAllToolsAction(
    private val showAllTools: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAllTools.value = false
    }
}
