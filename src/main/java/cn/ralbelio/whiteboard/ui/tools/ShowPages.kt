/*
 * Invoking this object writes true into the shared showPages state.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class ShowPages(private val showPages: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPages.value = true
    }
}
