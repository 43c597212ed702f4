/*
 * Builds a multi-page PDF by rendering each page item with createPageBitmap and copying the bitmap
 * onto a PDF page of the same size. The document is then saved to documents or to a sharing
 * location, depending on the destination. It is shared when the destination is SHARE, and it is
 * closed on both the success and the exception paths. A null URI from saving becomes a failure
 * with a localized message.
 */
package cn.ralbelio.whiteboard.ui.export

import android.graphics.pdf.PdfDocument
import android.net.Uri

import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import cn.ralbelio.whiteboard.ui.texteditor.TextEditorState

import java.io.IOException

internal suspend fun ExportManager.exportAsPDF(
    isProUser: Boolean,
    pageSize: Pair<Int, Int>,
    pageItems: List<PageItem>,
    baseFileName: String,
    destination: ExportDestination,
    textOverlays: List<TextEditorState>,
    imageOverlays: List<ImageEditorState>,
    overlayPageId: String?,
    infiniteExportConfig: InfiniteExportConfig?
): Result<List<Uri>> {
    // The document is created outside the try block so that the catch block can still close it.
    val pdfDocument = PdfDocument()
    return try {

        pageItems.forEachIndexed { index, pageItem ->
            val bitmap = createPageBitmap(
                isProUser, pageSize, pageItem, textOverlays, imageOverlays, overlayPageId, infiniteExportConfig
            )

            // Page size comes from the bitmap rather than pageSize, because the infinite export
            // path produces its own dimensions, and page numbers start at 1.
            val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, index + 1).create()
            val page = pdfDocument.startPage(pageInfo)
            page.canvas.drawBitmap(bitmap, 0f, 0f, null)
            pdfDocument.finishPage(page)

            // Each bitmap is freed once its page is finished, so only one page bitmap is held at a
            // time.
            bitmap.recycle()
            System.gc()
        }

        val uri = when (destination) {
            // GALLERY is handled exactly like DOCUMENTS for PDFs.
            ExportDestination.GALLERY, ExportDestination.DOCUMENTS -> {
                savePdfToDocuments(pdfDocument, "$baseFileName.pdf")
            }

            ExportDestination.SHARE -> {
                savePdfForSharing(pdfDocument, "$baseFileName.pdf")
            }
        }

        // The document is closed only after the save call has written it.
        pdfDocument.close()

        if (uri != null) {
            // Sharing happens only when a URI exists, because the null case returns a failure
            // instead.
            if (destination == ExportDestination.SHARE) {
                shareFiles(listOf(uri), "application/pdf")
            }
            Result.success(listOf(uri))
        } else {
            Result.failure(IOException(context.getString(R.string.failed_get_uri_pdf)))
        }
    } catch (e: Exception) {
        // An error from close is swallowed, so the original exception e is the one reported.
        runCatching { pdfDocument.close() }
        Result.failure(e)
    }
}
