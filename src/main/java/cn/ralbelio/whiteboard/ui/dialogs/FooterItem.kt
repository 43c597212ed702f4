package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * ToolListsDialog's footer entry, for the grid and for the list. It takes nothing from the item
 * scope, so only the footer content decides what is drawn.
 */
private class FooterItem(private val footerContent: @Composable () -> Unit) {
    /** Grid entry that renders the supplied footer content. */
    @Composable
    operator fun invoke(scope: LazyGridItemScope) = footerContent()

    /** Fits caller-supplied footer content to the same invoke(scope) shape. */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { footerContent() }
}
