package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WhiteboardViewModel : ViewModel() {
    private val pdfImportConfirmationMutex = Mutex()
    private val _pendingPdfImportConfirmation = MutableStateFlow<PdfImportConfirmationRequest?>(null)
    private var pdfImportConfirmationSequence = 0L
    private var pdfImportConfirmationDeferred: CompletableDeferred<PdfImportConfirmationChoice>? = null
    private val repository: WhiteboardRepository
    /**
     * 删除页面
     * @param pageIds 要删除的页面ID列表
     */
    fun deletePages(pageIds: List<String>) {
        viewModelScope.launch {
            repository.deletePages(pageIds)
        }
    }
    
    /**
     * 导出文档
     * @param format 导出格式：PDF、PNG、JPEG
     * @param path 导出路径
     */
    fun exportDocument(format: ExportFormat, path: String) {
        viewModelScope.launch {
            try {
                repository.exportDocument(format, path)
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "导出文档异常: ${e.message}", e)
            }
        }
    }

    /**
     * 新建文档并保持协程顺序
     * @param title 文档标题，为空时自动生成
     * @param isInfiniteCanvas 是否为无限画布模式，默认为 true
     */
    suspend fun createNewDocumentAwait(
        title: String,
        isInfiniteCanvas: Boolean = true,
        context: Context? = null
    ): Boolean {
        return try {
            // Flushing is inside the try, so a failure there returns false and no document is
            // created.
            flushCanvasBeforeLeavingPage(context)
            // A blank or all-space title, for example "  ", is replaced by a generated title.
            val normalizedTitle = title.trim().ifBlank { generateAutoDocumentTitle() }
            repository.createNewDocument(
                title = normalizedTitle,
                isInfiniteCanvas = isInfiniteCanvas
            )
            refreshFilesList()
            true
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "创建新文档异常: ${e.message}", e)
            false
        }
    }

    fun resolvePdfImportConfirmation(choice: PdfImportConfirmationChoice) {
        // With no pending request this does nothing. complete() on an already completed deferred
        // returns false, so only the first choice counts.
        pdfImportConfirmationDeferred?.complete(choice)
    }

    private suspend fun awaitPdfImportConfirmation(
        sourceKey: String
    ): Pair<PdfImportConfirmationChoice, PdfImportSourceMatch?> {
        // The mutex lets only one confirmation be pending at a time. A second import waits here
        // until the first is answered or cancelled, so one deferred never replaces another that is
        // still awaited.
        return pdfImportConfirmationMutex.withLock {
            val match = findPdfImportSourceMatch(sourceKey)
            // Ids rise by one per request (1, 2, 3…), so the UI can tell a new request from an
            // earlier one with the same match.
            val requestId = pdfImportConfirmationSequence + 1
            pdfImportConfirmationSequence = requestId
            val deferred = CompletableDeferred<PdfImportConfirmationChoice>()
            pdfImportConfirmationDeferred = deferred
            _pendingPdfImportConfirmation.value = PdfImportConfirmationRequest(
                requestId = requestId,
                match = match
            )
            try {
                deferred.await() to match
            } finally {
                // This also runs when the waiting coroutine is cancelled. Each field is cleared
                // only if it still holds this request, so the UI is not left showing a request
                // that no one awaits.
                val current = _pendingPdfImportConfirmation.value
                if (current?.requestId == requestId) {
                    _pendingPdfImportConfirmation.value = null
                }
                if (pdfImportConfirmationDeferred == deferred) {
                    pdfImportConfirmationDeferred = null
                }
            }
        }
    }

    /**
     * 导入 PDF：按确认结果创建有限页面新文档或打开已有文档
     */
    suspend fun importPdfAsNewFiniteDocumentAwait(
        context: Context,
        uri: Uri,
        knownPageCount: Int? = null,
        pdfImportSourceKey: String? = null,
        pdfImportSourceTitle: String? = null,
        pdfImportSourceUrl: String? = null
    ): PdfImportResult {
        val sourceKey = normalizedPdfImportMetadataValue(pdfImportSourceKey)
        val (choice, match) = awaitPdfImportConfirmation(sourceKey)
        return when (choice) {
            PdfImportConfirmationChoice.CANCEL -> PdfImportResult.CANCELLED
            PdfImportConfirmationChoice.OPEN_EXISTING -> {
                val documentId = match?.documentId
                // Choosing to open an existing document without a matching document gives the
                // cancelled result.
                if (documentId == null) {
                    PdfImportResult.CANCELLED
                } else if (loadDocumentAwait(documentId)) {
                    PdfImportResult.OPENED_EXISTING
                } else {
                    PdfImportResult.OPEN_EXISTING_FAILED
                }
            }

            PdfImportConfirmationChoice.IMPORT_NEW -> {
                if (
                    importPdfAsNewFiniteDocumentWithoutConfirmationAwait(
                        context = context,
                        uri = uri,
                        knownPageCount = knownPageCount,
                        pdfImportSourceKey = sourceKey,
                                pdfImportSourceTitle = pdfImportSourceTitle,
                                pdfImportSourceUrl = pdfImportSourceUrl
                            )
                ) {
                    PdfImportResult.IMPORTED_NEW
                } else {
                    PdfImportResult.IMPORT_FAILED
                }
            }
        }
    }
    
    /**
     * 导出格式枚举
     */
    enum class ExportFormat {
        PDF,
        PNG,
        JPEG
    }
}
