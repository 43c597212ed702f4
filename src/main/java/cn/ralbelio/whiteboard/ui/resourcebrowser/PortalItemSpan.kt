package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** 门户网格下按索引取 item span 的函数。 */
private class PortalItemSpan(
    private val span: (LazyGridItemSpanScope, DiscoverPortal) -> GridItemSpan,
    private val items: List<DiscoverPortal>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Resolves the index to its portal first, so span decides width from the portal; an
     * out-of-range index throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
