/*
 * Adapts an item-based span function to index-based form by looking up the list.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class SubGroupSpanAt(
    private val span: (LazyGridItemSpanScope, UnifiedImageItem) -> GridItemSpan,
    private val items: List<UnifiedImageItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(
        span: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = this.span(span, items[index])
}
