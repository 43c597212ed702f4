/*
 * Hides the bookmark list by setting the shared visibility flag to false.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

internal class BookmarksDismiss(private val showBookmarks: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showBookmarks.value = false }
}
