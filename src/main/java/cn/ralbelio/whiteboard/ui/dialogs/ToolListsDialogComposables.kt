/*
 * Holds two shared composable lambdas that add an 8 dp gap, one for lazy grid items and one for
 * lazy list items, each delegating to a scoped function.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ToolListsDialogComposables {
    val lambda1: @Composable (LazyGridItemScope.() -> Unit) = {
        GridCategoryHeader()
    }

    val lambda2: @Composable (LazyItemScope.() -> Unit) = {
        ListSpacer()
    }
}
