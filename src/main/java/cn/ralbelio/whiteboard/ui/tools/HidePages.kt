/*
 * Invoking this object writes false into the shared showPages state.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class HidePages(private val showPages: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPages.value = false
    }
}
