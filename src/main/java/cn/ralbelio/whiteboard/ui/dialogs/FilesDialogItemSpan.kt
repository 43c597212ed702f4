/*
 * Turns a lazy-grid span function that takes an item into one that takes an index. The span scope
 * is passed through unchanged, together with items[index].
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class FilesDialogItemSpan(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, items[index])
}
