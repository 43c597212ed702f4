/*
 * Opens the more-options UI by setting the shared showMoreOptions state to true.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

private class ShowMoreOptionsAction(
    private val showMoreOptions: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMoreOptions.value = true
    }
}
