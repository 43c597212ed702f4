package cn.ralbelio.whiteboard.ui.resourcebrowser

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** 门户网格下每项 itemContent 容器。 */
private class PortalGridItemContent(
    private val items: List<DiscoverPortal>,
    private val onPortalSelected: (ResourcePortalType) -> Unit,
    private val context: Context,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // The index must lie within items or this throws.
        val portal = items[index]
        DiscoverPortalEntry(
            portal = portal,
            onPortalClick = PortalSelectAction(portal, onPortalSelected, context),
        )
    }
}
