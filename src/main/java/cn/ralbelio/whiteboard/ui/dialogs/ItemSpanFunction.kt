/*
 * Turns a per-page grid span function into the index-based form a lazy grid uses, resolving each
 * index against the stored page list.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// 按下标取页项，再求其跨度。
private class ItemSpanFunction(
    private val span: (LazyGridItemSpanScope, PageItem) -> GridItemSpan,
    private val items: List<PageItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
