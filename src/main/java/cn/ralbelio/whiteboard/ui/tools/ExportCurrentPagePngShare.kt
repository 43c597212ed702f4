package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.export.ExportDestination
import cn.ralbelio.whiteboard.ui.export.ExportFormat
import cn.ralbelio.whiteboard.ui.export.ExportViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel

/**
 * Exports the current page as PNG and shares it.
 */
private class ExportCurrentPagePngShare(
    private val currentPage: WhiteboardPage?,
    private val pages: List<PageItem>,
    private val exportViewModel: ExportViewModel,
    private val proViewModel: ProViewModel,
    private val context: Context,
    private val toolsViewModel: ToolsViewModel,
    private val isInfiniteCanvas: Boolean,
    private val currentDocument: WhiteboardDocument,
    private val currentScale: Float,
    private val viewportSize: Long,
    private val currentOffset: Long
) : () -> Unit {
    /**
     * Exports one page as PNG for sharing, with the infinite-canvas settings taken from that same
     * page.
     */
    override fun invoke() {
        // With no current page, the method returns and nothing is exported.
        val currentPageData = currentPage ?: return
        // The export needs the PageItem whose id matches the current page. If none matches, the
        // click does nothing and reports no error.
        val currentPageBrush = pages.firstOrNull { it.id == currentPageData.id }
        if (currentPageBrush != null) {
            val pageList = listOf(currentPageBrush)
            // The size comes from this page alone. toInt() drops any fraction, so a width of
            // 1080.7 gives 1080.
            val dimensions = Pair(currentPageBrush.width.toInt(), currentPageBrush.height.toInt())
            // Export current page only
            val textOverlays = snapshotTextOverlays(toolsViewModel)
            val imageOverlays = snapshotImageOverlays(toolsViewModel)
            // isProUser is read once, when the click happens.
            exportViewModel.exportWhiteboard(
                isProUser = proViewModel.isProUser.value,
                dimensions = dimensions,
                pageList = pageList,
                format = ExportFormat.PNG,
                destination = ExportDestination.SHARE,
                context = context,
                overlays = textOverlays,
                imageOverlays = imageOverlays,
                currentPageId = currentPageBrush.id,
                infiniteConfig = infiniteExportConfigFor(
                    isInfiniteCanvas = isInfiniteCanvas,
                    currentDocument = currentDocument,
                    exportScale = currentScale,
                    viewportSize = viewportSize,
                    canvasOffset = currentOffset,
                    pageBackUp = currentPageBrush
                )
            )
        }
    }
}
