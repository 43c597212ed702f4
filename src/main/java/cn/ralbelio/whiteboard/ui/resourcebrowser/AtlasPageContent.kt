package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

/** HorizontalPager 单页内容的容器。 */
private class AtlasPageContent(
    private val pages: List<ResourcePage>,
    private val imageMaxHeight: Dp,
    private val downloadingPageId: String?,
    private val onPageSelected: (ResourcePage) -> Unit,
) {
    @Composable
    fun PagerScope.Content(pageIndex: Int) {
        // pageIndex must lie in pages.indices or this throws.
        val page = pages[pageIndex]
        val size = pages.size
        val isDownloading = page.id == downloadingPageId
        // Keyed on both, so a new callback or page rebuilds the action rather than keeping a stale
        // one.
        val onSelect = remember(onPageSelected, page) {
            PageSelectAction(onPageSelected, page)
        }
        AtlasReaderPage(
            page = page,
            pageNumber = pageIndex + 1,
            pageCount = size,
            imageMaxHeight = imageMaxHeight,
            isDownloading = isDownloading,
            onSelect = onSelect,
        )
    }
}
