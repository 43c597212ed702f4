package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps a grid index to the span of the series at that index. */
internal class IndexedSeriesSpan(
    private val span: (LazyGridItemSpanScope, ResourceSeries) -> GridItemSpan,
    private val items: List<ResourceSeries>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items; the scope lets span use maxLineSpan, e.g.
     * GridItemSpan(maxLineSpan) fills a row.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
