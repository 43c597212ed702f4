/*
 * Fills a lazy grid with one entry per discover portal. The grid's key and contentType lambdas
 * take an index, so small adapter classes look up the portal at that index and apply a per-portal
 * function: the portal id as key and null as content type. The item body also starts from the
 * index and builds each entry with a select action tied to that portal. Every adapter reads the
 * same portals list, so key, content type and body agree for a given index.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import android.content.Context
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable

/** Grid content listing the discover portals, keyed per portal. */
internal class DiscoverPortalGridContent(
    private val portals: List<DiscoverPortal>,
    private val onPortalSelected: (ResourcePortalType) -> Unit,
    private val context: Context,
) : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        // Created once per invoke and shared by every item call the grid makes.
        val itemContent = PortalGridItemContent(portals, onPortalSelected, context)
        // count follows the list size, so an empty list adds no items; portal ids become keys, and
        // lazy grids reject duplicate keys.
        gridScope.items(
            count = portals.size,
            key = PortalItemKey(PortalIdKey, portals),
            contentType = PortalItemContentType(NullItemContentType, portals),
        ) { index -> with(itemContent) { Content(index) } }
    }
}

/** 门户网格下每项 itemContent 容器。 */
private class PortalGridItemContent(
    private val items: List<DiscoverPortal>,
    private val onPortalSelected: (ResourcePortalType) -> Unit,
    private val context: Context,
) {
    /**
     * Written as a LazyGridItemScope extension so the items lambda can call it through
     * with(itemContent).
     */
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // The grid passes indices from 0 until portals.size, so the lookup stays in range.
        val portal = items[index]
        // A new select action is built for this portal each time the item composes.
        DiscoverPortalEntry(
            portal = portal,
            onPortalClick = PortalSelectAction(portal, onPortalSelected, context),
        )
    }
}

/**
 * 门户网格列表项的 key 函数。
 */
private object PortalIdKey : (DiscoverPortal) -> Any {
    /**
     * A stable id lets the grid keep item state when portals move.
     */
    override fun invoke(portal: DiscoverPortal): Any = portal.id
}

/** 门户网格下按索引取 item 内容类型的函数。 */
private class PortalItemContentType(
    private val contentType: (DiscoverPortal) -> Any?,
    private val items: List<DiscoverPortal>,
) : (Int) -> Any? {
    /**
     * For index 2 this returns contentType(items[2]); with NullItemContentType the result is
     * always null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * 门户网格下按索引取 item 稳定键的函数。
 */
private class PortalItemKey(
    private val key: (DiscoverPortal) -> Any,
    private val items: List<DiscoverPortal>,
) : (Int) -> Any {
    /**
     * Turns the per-portal key into the index-based form that items() expects.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/** 门户网格下按索引取 item span 的函数。 */
private class PortalItemSpan(
    private val span: (LazyGridItemSpanScope, DiscoverPortal) -> GridItemSpan,
    private val items: List<DiscoverPortal>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Same index lookup as the key adapter, but for grid spans.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}

/** 恒定返回 null 的 contentType 函数。 */
private object NullItemContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows only null, so every portal shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
