package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders the page at the given index, marking it while it is being downloaded. */
internal class DocumentPageItemContent(
    private val items: List<ResourcePage>,
    private val downloadingPageId: String?,
    private val onPageSelected: (ResourcePage) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val page = items[index]
        // With downloadingPageId null, no page is marked unless its own id is also null.
        val isDownloading = page.id == downloadingPageId
        DocumentPageRow(page = page, isDownloading = isDownloading) {
            onPageSelected(page)
        }
    }
}
