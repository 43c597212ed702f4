/*
 * Function object that sets the shared showBookmarks state to true every time it is invoked.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class ShowBookmarks(private val showBookmarks: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showBookmarks.value = true
    }
}
