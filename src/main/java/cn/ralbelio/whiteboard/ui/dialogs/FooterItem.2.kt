package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Fits caller-supplied footer content to the same invoke(scope) shape.
 */
private class FooterItem(private val footerContent: @Composable () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { footerContent() }
}
