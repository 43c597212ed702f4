package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import cn.ralbelio.whiteboard.ui.tools.data.Tool

/**
 * Maps a grid index to the span of the tool at that index.
 */
private class ToolItemSpan(
    private val span: LazyGridItemSpanScope.(Tool) -> GridItemSpan,
    private val items: List<Tool>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The index must point into the same list the grid was built from, or spans mismatch or
        // the lookup goes out of range.
        return spanScope.span(items[index])
    }
}
