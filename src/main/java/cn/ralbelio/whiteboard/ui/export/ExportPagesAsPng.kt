/*
 * Renders each page into a bitmap through the manager, saves it to the chosen destination and
 * collects the returned Uris in page order. For SHARE, all collected Uris are handed to the
 * manager in one share call after the loop ends. Each bitmap is recycled right after its save, so
 * only one page bitmap is live at a time.
 */
package cn.ralbelio.whiteboard.ui.export

import android.graphics.Bitmap
import android.net.Uri

import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import cn.ralbelio.whiteboard.ui.texteditor.TextEditorState

/**
 * 将每一页单独保存为PNG格式
 */
suspend fun exportPagesAsPng(
    pageItems: List<PageItem>,
    destination: ExportDestination,
    manager: ExportManager,
    isProUser: Boolean,
    pageSize: Pair<Int, Int>,
    textOverlays: List<TextEditorState>,
    imageOverlays: List<ImageEditorState>,
    overlayPageId: String?,
    infiniteExportConfig: InfiniteExportConfig?,
    baseFileName: String
): Result<List<Uri>> {
    // Only saves that return a non-null Uri are added, so this list can be shorter than pageItems.
    val uris = mutableListOf<Uri>()
    try {
        // Each branch pre-increments this index, so names are 1-based: with base "board", the
        // first page is "board_page1" and the second is "board_page2".
        var pageIndex = 0
        pageItems.forEach { pageItem ->
            val bitmap: Bitmap = manager.createPageBitmap(
                isProUser, pageSize, pageItem, 
                textOverlays, imageOverlays, overlayPageId,
                infiniteExportConfig
            )
            val uri = when (destination) {
                ExportDestination.GALLERY -> {
                    val fileName = "${baseFileName}_page${++pageIndex}"
                    manager.saveImageToGallery(bitmap, fileName)
                }
                ExportDestination.DOCUMENTS -> {
                    val fileName = "${baseFileName}_page${++pageIndex}"
                    manager.saveImageToDocuments(bitmap, fileName)
                }
                ExportDestination.SHARE -> {
                    val fileName = "${baseFileName}_page${++pageIndex}"
                    manager.saveImageForSharing(bitmap, fileName)
                }
            }
            // A null result skips the page, but its index was already used, so file numbers can
            // have gaps.
            uri?.let { uris.add(it) }
            // The bitmap is freed once it is saved; System.gc() only asks for a collection and
            // does not force one.
            bitmap.recycle()
            System.gc()
        }
        // Sharing runs once for the whole batch and is skipped when no page was saved.
        if (destination == ExportDestination.SHARE && uris.isNotEmpty()) {
            manager.shareFiles(uris, "image/*")
        }
        return Result.success(uris)
    } catch (e: Exception) {
        // An exception from any page stops the loop, and pages saved before it are not returned.
        return Result.failure(e)
    }
}
