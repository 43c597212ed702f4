package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.runtime.MutableState

/** Closes the refresh menu and triggers a refresh. */
internal class ResourceBrowserHeaderRefreshAction(
    private val onRefresh: () -> Unit,
    private val refreshMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu is closed first, so it stays closed even if onRefresh throws.
        refreshMenuExpanded.value = false
        onRefresh()
    }
}
