/*
 * Dismiss callback that clears the shared show-all-tools flag; it never sets the flag to true.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class ShowAllToolsDismiss(
    private val showAllToolsState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAllToolsState.value = false
    }
}
