package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import cn.ralbelio.whiteboard.data.model.DocumentMetadata
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import cn.ralbelio.whiteboard.util.DisplayUtils
import cn.ralbelio.whiteboard.util.FileUtils
import cn.ralbelio.whiteboard.util.PdfResourceManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 画布视图模型
 */
class WhiteboardViewModel(
    private val repository: WhiteboardRepository
) : ViewModel() {

    companion object {
        private const val TAG = "WhiteboardViewModel"
    }

    private var _latestDocument: WhiteboardDocument? = null

    suspend fun importPdfFileAsNewFiniteDocumentAwait(
        context: Context,
        sourceFile: File,
        title: String? = null,
        knownPageCount: Int? = null,
        pdfImportSourceKey: String? = null,
        pdfImportSourceTitle: String? = null,
        pdfImportSourceUrl: String? = null
    ): PdfImportResult {
        // The key is normalized once so the confirmation lookup and the import see the same value.
        val sourceKey = pdfImportSourceKey.normalizedPdfImportMetadataValue()
        val (choice, match) = awaitPdfImportConfirmation(sourceKey)
        return when (choice) {
            PdfImportConfirmationChoice.IMPORT_NEW -> {
                val success = importPdfFileAsNewFiniteDocumentWithoutConfirmationAwait(
                    context = context,
                    sourceFile = sourceFile,
                    title = title,
                    knownPageCount = knownPageCount,
                    pdfImportSourceKey = sourceKey,
                    pdfImportSourceTitle = pdfImportSourceTitle,
                    pdfImportSourceUrl = pdfImportSourceUrl
                )
                if (success) PdfImportResult.IMPORTED_NEW else PdfImportResult.IMPORT_FAILED
            }
            PdfImportConfirmationChoice.OPEN_EXISTING -> {
                // Choosing to open an existing document without a match is treated as a cancel.
                val documentId = match?.documentId ?: return PdfImportResult.CANCELLED
                val opened = loadDocumentAwait(documentId)
                if (opened) PdfImportResult.OPENED_EXISTING else PdfImportResult.OPEN_EXISTING_FAILED
            }
            PdfImportConfirmationChoice.CANCEL -> PdfImportResult.CANCELLED
        }
    }

    private suspend fun importPdfAsNewFiniteDocumentWithoutConfirmationAwait(
        context: Context,
        uri: Uri,
        knownPageCount: Int? = null,
        pdfImportSourceKey: String? = null,
        pdfImportSourceTitle: String? = null,
        pdfImportSourceUrl: String? = null
    ): Boolean {
        val displayName = PdfResourceManager.resolveDisplayName(context, uri)
        val resolvedTitle = displayName
            ?.substringBeforeLast('.')
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: generateAutoDocumentTitle()
        val documentId = FileUtils.generateUUID()

        return try {
            // Copies the picked PDF into the document's folder and returns the stored file name
            val storedPdfFileName = withContext(Dispatchers.IO) {
                // File(it).name keeps only the last path segment of the display name; a null or
                // blank name falls back to "<documentId>.pdf".
                val fileName = displayName
                    ?.let { File(it).name }
                    ?.takeIf { it.isNotBlank() }
                    ?: "$documentId.pdf"
                val targetFile = PdfResourceManager.getDocumentPdfFile(
                    context = context,
                    documentId = documentId,
                    fileName = fileName
                )
                targetFile.parentFile?.mkdirs()
                // error() throws, so a null stream reaches the catch block and its cleanup.
                val input = context.contentResolver.openInputStream(uri)
                    ?: error("Unable to open PDF")
                input.use { source ->
                    targetFile.outputStream().use { source.copyTo(it) }
                }
                targetFile.name
            }
            val pdfFile = PdfResourceManager.getDocumentPdfFile(
                context = context,
                documentId = documentId,
                fileName = storedPdfFileName
            )

            // A caller-supplied count skips opening the PDF; a count of zero or below fails the
            // import and triggers the cleanup below.
            val pageCount = knownPageCount ?: withContext(Dispatchers.IO) {
                PdfDocumentManager.getPageCount(pdfFile)
            }
            if (pageCount <= 0) {
                error("Imported PDF has no pages")
            }

            val screenSize = DisplayUtils.getScreenSize(context)
            // One page per PDF page, sized to the current screen, with pageCode holding the
            // zero-based PDF page index.
            val pages = List(pageCount) { pageIndex ->
                WhiteboardPage(
                    id = FileUtils.generateUUID(),
                    width = screenSize.width,
                    height = screenSize.height,
                    background = PageBackground(
                        backgroundColor = Color.White,
                        pageCode = pageIndex
                    )
                )
            }

            // One timestamp is shared so createdAt and updatedAt start equal.
            val now = System.currentTimeMillis()
            val metadata = DocumentMetadata(
                id = documentId,
                title = resolvedTitle,
                createdAt = now,
                updatedAt = now,
                isInfiniteCanvas = false,
                pdfFileName = storedPdfFileName,
                pdfImportSourceKey = pdfImportSourceKey.normalizedPdfImportMetadataValue(),
                pdfImportSourceTitle = pdfImportSourceTitle.normalizedPdfImportMetadataValue(),
                pdfImportSourceUrl = pdfImportSourceUrl.normalizedPdfImportMetadataValue()
            )
            val pdfDocument = WhiteboardDocument(
                id = documentId,
                metadata = metadata,
                pages = pages,
                currentPageIndex = 0
            )
            repository.saveDocument(pdfDocument)
            repository.loadDocument(documentId)
            // Falls back to the document built here if the repository exposes no current document
            // after loading.
            _latestDocument = repository.currentDocument.value ?: pdfDocument
            refreshFilesList()
            true
        } catch (e: Exception) {
            Log.e(TAG, "导入 PDF 异常: ${e.message}", e)
            // Any failure after the id is generated removes the folder named by that id under the
            // app files directory, so a partly copied PDF is not left behind.
            FileUtils.getAppFilesDir(context).resolve(documentId).deleteRecursively()
            false
        }
    }
}
