/*
 * Handler that only sets the shared showAllTools flag to true; it never sets it back.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

/** 显示所有工具 — 置 showAllTools。 */
class ShowAllToolsAction(
    private val showAllTools: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAllTools.value = true
    }
}
