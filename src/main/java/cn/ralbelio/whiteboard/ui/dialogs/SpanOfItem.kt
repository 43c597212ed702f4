/*
 * Turns a per-tool span function into an index-based span callback by fetching the tool at that
 * index from the captured list.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import cn.ralbelio.whiteboard.ui.tools.data.Tool

private class SpanOfItem(
    private val span: (LazyGridItemSpanScope, Tool) -> GridItemSpan,
    private val items: List<Tool>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Out-of-range indices throw.
        return span(scope, items[index])
    }

}
