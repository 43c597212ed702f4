package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.ralbelio.whiteboard.data.model.DocumentMetadata
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import cn.ralbelio.whiteboard.ui.dialogs.WhiteboardFile
import cn.ralbelio.whiteboard.util.DisplayUtils
import cn.ralbelio.whiteboard.util.FileUtils
import cn.ralbelio.whiteboard.util.PdfResourceManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class WhiteboardViewModel(
    private val repository: WhiteboardRepository
) : ViewModel() {

    companion object

    private val _files = MutableStateFlow<List<WhiteboardFile>>(emptyList())
    private var _latestDocument: WhiteboardDocument? = null

    suspend fun findPdfImportSourceMatch(sourceKey: String?): PdfImportSourceMatch? {
        // An absent key returns null without touching the repository; stored keys go through the
        // same normalization before comparing.
        val normalizedKey = normalizedPdfImportMetadataValue(sourceKey) ?: return null
        return try {
            repository.getAllDocuments()
                .firstOrNull { metadata ->
                    normalizedPdfImportMetadataValue(metadata.pdfImportSourceKey) == normalizedKey
                }
                ?.let { metadata ->
                    PdfImportSourceMatch(metadata.id, metadata.title)
                }
        } catch (e: Exception) {
            // A lookup failure is reported the same as "no match", so the caller cannot tell the
            // two apart.
            Log.e("WhiteboardViewModel", "查询 PDF 来源重复异常: ${e.message}", e)
            null
        }
    }

    private suspend fun importPdfFileAsNewFiniteDocumentWithoutConfirmationAwait(
        context: Context,
        sourceFile: File,
        title: String? = null,
        knownPageCount: Int? = null,
        pdfImportSourceKey: String? = null,
        pdfImportSourceTitle: String? = null,
        pdfImportSourceUrl: String? = null
    ): Boolean {
        val sourceFileName = sourceFile.name
        // Title fallback order is the trimmed argument, then the file name without its last
        // extension ("notes.v2.pdf" gives "notes.v2"), then a generated name.
        val effectiveTitle = title?.trim()?.takeIf { it.isNotEmpty() }
            ?: sourceFileName.substringBeforeLast('.').trim().takeIf { it.isNotEmpty() }
            ?: generateAutoDocumentTitle()
        val documentId = FileUtils.generateUUID()

        return try {
            // Copy the source PDF into the new document's folder
            val storedSourcePdfFileName = withContext(Dispatchers.IO) {
                val targetFile = PdfResourceManager.getDocumentPdfFile(context, documentId, sourceFileName)
                targetFile.parentFile?.mkdirs()
                sourceFile.copyTo(targetFile, overwrite = true)
                sourceFileName
            }
            val sourcePdfFile = PdfResourceManager.getDocumentPdfFile(context, documentId, storedSourcePdfFileName)
            // A supplied page count is trusted and the PDF is not opened; only the zero-or-less
            // check below applies to it.
            val pageCount = knownPageCount ?: withContext(Dispatchers.IO) {
                ParcelFileDescriptor.open(sourcePdfFile, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                    val renderer = PdfRenderer(descriptor)
                    try {
                        renderer.pageCount
                    } finally {
                        renderer.close()
                    }
                }
            }
            if (pageCount <= 0) {
                throw IllegalStateException("Imported PDF has no pages")
            }
            val screenSize = DisplayUtils.getScreenSize(context)
            val pages = ArrayList<WhiteboardPage>(pageCount)
            // Pages take the screen size, not the PDF page size; pdfPageIndex is 0-based and
            // matches the page order.
            repeat(pageCount) { pageIndex ->
                pages.add(
                    WhiteboardPage(
                        id = FileUtils.generateUUID(),
                        width = screenSize.width,
                        height = screenSize.height,
                        background = PageBackground(
                            backgroundColor = Color.White,
                            pdfPageIndex = pageIndex
                        )
                    )
                )
            }
            val currentTimeMillis = System.currentTimeMillis()
            val metadata = DocumentMetadata(
                id = documentId,
                title = effectiveTitle,
                createdAt = currentTimeMillis,
                updatedAt = currentTimeMillis,
                isInfiniteCanvas = false,
                sourcePdfFileName = storedSourcePdfFileName,
                pdfImportSourceKey = normalizedPdfImportMetadataValue(pdfImportSourceKey),
                pdfImportSourceTitle = normalizedPdfImportMetadataValue(pdfImportSourceTitle),
                pdfImportSourceUrl = normalizedPdfImportMetadataValue(pdfImportSourceUrl)
            )
            val document = WhiteboardDocument(
                id = documentId,
                metadata = metadata,
                pages = pages,
                currentPageIndex = 0
            )
            repository.saveDocument(document)
            repository.loadDocument(documentId)
            // If the repository holds no current document after loading, the document built here
            // is kept instead.
            _latestDocument = repository.currentDocument.value ?: document
            refreshFilesList()
            true
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "导入远程 PDF 异常: ${e.message}", e)
            val dir = FileUtils.getAppFilesDir(context)
            // Any failure after the id is chosen, including a zero-page PDF or a failed save,
            // deletes the folder named by this id under the app files directory and reports false.
            File(dir, documentId).deleteRecursively()
            false
        }
    }

    /**
     * 自动文档命名：6位 A-Z + 数字混合，尽量避免与现有名称重复
     */
    private fun generateAutoDocumentTitle(): String {
        val charset = ('A'..'Z') + ('0'..'9')
        val existingNames = _files.value.map { it.name.trim() }.toMutableSet()
        // The latest document's title is added because the files list may not include it yet.
        _latestDocument?.metadata?.title?.let { existingNames.add(it.trim()) }
        // There are 36^6 candidates; after 8 collisions the last one is returned unchecked and may
        // duplicate an existing name.
        repeat(8) {
            val candidate = (1..6).map { charset.random() }.joinToString("")
            if (candidate !in existingNames) {
                return candidate
            }
        }

        return (1..6).map { charset.random() }.joinToString("")
    }

    fun createNewDocument(title: String, isInfiniteCanvas: Boolean = true, context: Context? = null) {
        viewModelScope.launch {
            createNewDocumentAwait(title, isInfiniteCanvas, context)
        }
    }
}
