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
 * Exports all pages as PNG to the gallery.
 */
private class ExportAllPagesPng(
    private val pages: List<PageItem>,
    private val exportViewModel: ExportViewModel,
    private val proViewModel: ProViewModel,
    private val context: Context,
    private val currentPage: WhiteboardPage?,
    private val toolsViewModel: ToolsViewModel,
    private val isInfiniteCanvas: Boolean,
    private val currentDocument: WhiteboardDocument,
    private val currentScale: Float,
    private val viewportSize: Long,
    private val currentOffset: Long
) : () -> Unit {
    /**
     * Exports every page as PNG to the gallery. The size and the infinite-canvas settings come
     * from the first page, not the current one.
     */
    override fun invoke() {
        // An empty page list exports nothing and gives no feedback.
        if (pages.isNotEmpty()) {
            // Only pages[0]'s size is passed, and it covers the whole list. Pages of 800x600 and
            // 1024x768 both get (800, 600).
            val dimensions = Pair(pages[0].width.toInt(), pages[0].height.toInt())
            val textOverlays = snapshotTextOverlays(toolsViewModel)
            val imageOverlays = snapshotImageOverlays(toolsViewModel)
            // currentPageId is null when no page is current. firstOrNull() cannot be null here,
            // because the list is non-empty.
            exportViewModel.exportWhiteboard(
                isProUser = proViewModel.isProUser.value,
                dimensions = dimensions,
                pageList = pages,
                format = ExportFormat.PNG,
                destination = ExportDestination.GALLERY,
                context = context,
                overlays = textOverlays,
                imageOverlays = imageOverlays,
                currentPageId = currentPage?.id,
                infiniteConfig = pages.firstOrNull()?.let { pageBackUp ->
                    infiniteExportConfigFor(
                        isInfiniteCanvas = isInfiniteCanvas,
                        currentDocument = currentDocument,
                        exportScale = currentScale,
                        viewportSize = viewportSize,
                        canvasOffset = currentOffset,
                        pageBackUp = pageBackUp
                    )
                }
            )
        }
    }
}
