/*
 * Draws one page cell of a lazy grid by index, passing TracePageCard the page, the label resource,
 * and whether this page's id equals downloadingPageId.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PageGridItem(
    private val items: List<Any?>,
    private val downloadingPageId: String?,
    private val actionLabelResId: Int,
    private val onPageSelected: (ResourcePage) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Items must be ResourcePage here; any other item makes the cast throw.
        val page = items[index] as ResourcePage
        val isDownloading = page.id == downloadingPageId
        TracePageCard(
            page = page,
            isDownloading = isDownloading,
            actionLabelResId = actionLabelResId,
            onClick = remember(onPageSelected, page) { PageSelectedAction(onPageSelected, page) }
        )
    }
}
