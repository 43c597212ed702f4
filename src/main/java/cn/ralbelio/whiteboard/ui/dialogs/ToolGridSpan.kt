/*
 * Makes a grid item span all columns: with five columns, span 5, a row to itself.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private object ToolGridSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan {
        return GridItemSpan(scope.maxLineSpan)
    }
}
