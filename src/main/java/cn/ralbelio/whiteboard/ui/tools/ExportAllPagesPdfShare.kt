package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.export.ExportDestination
import cn.ralbelio.whiteboard.ui.export.ExportFormat
import cn.ralbelio.whiteboard.ui.export.ExportViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel

/**
 * Exports all pages as PDF, shares them and closes the export dialog.
 */
private class ExportAllPagesPdfShare(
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
    private val currentOffset: Long,
    private val showExportDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Exports every page as PDF for sharing, using the first page's size and infinite-canvas
     * settings, and then closes the dialog.
     */
    override fun invoke() {
        // With an empty page list nothing is exported and the dialog stays open.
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
                format = ExportFormat.PDF,
                destination = ExportDestination.SHARE,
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
            // The dialog is hidden once exportWhiteboard returns, and only on the non-empty path.
            showExportDelegate.value = false
        }
    }
}
