/*
 * Opens the background tools by setting the shared showBgTools state to true.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

private class ShowBgToolsAction(
    private val showBgTools: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBgTools.value = true
    }
}
