package cn.ralbelio.whiteboard.ui.resourcebrowser

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items

/** Grid content listing the discover portals, keyed per portal. */
internal class DiscoverPortalGridContent(
    private val portals: List<DiscoverPortal>,
    private val onPortalSelected: (ResourcePortalType) -> Unit,
    private val context: Context,
) : (LazyGridScope) -> Unit {
    /**
     * Lazy grid keys must be unique, so two portals that map to the same key make the grid throw
     * at layout.
     */
    override fun invoke(gridScope: LazyGridScope) {
        gridScope.items(
            items = portals,
            key = DiscoverPortalKey,
            itemContent = DiscoverPortalItemContent(portals, onPortalSelected, context),
        )
    }
}
