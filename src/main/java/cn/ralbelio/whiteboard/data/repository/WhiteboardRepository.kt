/*
 * Holds the open whiteboard document in a StateFlow and keeps it in step with storage handled by
 * DocumentManager, while remembering the last opened document ID in SharedPreferences. Page edits
 * build a changed copy of the document, publish it to the flow and ask DocumentManager to save it;
 * some methods publish first and save after, others save first. initializeDocument is the starting
 * point: it restores the remembered document, falls back to the most recent one, and creates a new
 * document when neither loads. List, count, search and first-page queries pass straight through to
 * DocumentManager without touching the flow.
 */
package cn.ralbelio.whiteboard.data.repository

import android.content.Context
import cn.ralbelio.whiteboard.data.file.DocumentManager
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import cn.ralbelio.whiteboard.util.FileUtils
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 白板仓库
 * 管理白板文档的持久化和状态
 */
@Singleton
class WhiteboardRepository @Inject constructor(
    private val documentManager: DocumentManager,
    private val context: Context
) {
    companion object {
        /**
         * Preference key holding the ID of the last opened document in the whiteboard_prefs file;
         * it is read only by initializeDocument.
         */
        private const val KEY_LAST_DOCUMENT_ID = "last_document_id"
    }

    /**
     * The open document; null until a load, create or saveDocument call sets it, and the page
     * methods return early, or false, while it is null.
     */
    private val _currentDocument = MutableStateFlow<WhiteboardDocument?>(null)
    val currentDocument: StateFlow<WhiteboardDocument?> = _currentDocument.asStateFlow()

    private val prefs = context.getSharedPreferences("whiteboard_prefs", Context.MODE_PRIVATE)

    /** 保存上次打开的文档 ID */
    private fun saveLastOpenedDocumentId(documentId: String) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so the calling coroutine is not blocked.
        prefs.edit().putString(KEY_LAST_DOCUMENT_ID, documentId).apply()
    }

    /** 获取上次打开的文档 ID */
    private fun getLastOpenedDocumentId(): String? {
        return prefs.getString(KEY_LAST_DOCUMENT_ID, null)
    }

    /**
     * 切换到指定页面
     */
    suspend fun switchToPage(pageIndex: Int) {
        // Out-of-range indexes are ignored without a change; for example, index 3 on a three-page
        // document leaves the state as it was.
        val document = _currentDocument.value ?: return
        if (pageIndex < 0 || pageIndex >= document.pages.size) return

        saveCurrentPageState()

        val updatedDocument = document.copy(currentPageIndex = pageIndex)
        // The new index is published before the save, so observers switch pages even if
        // saveDocument then throws.
        _currentDocument.value = updatedDocument
        documentManager.saveDocument(updatedDocument)
    }

    private suspend fun saveCurrentPageState() {
        val document = _currentDocument.value ?: return
        val currentIndex = document.currentPageIndex
        if (currentIndex >= 0 && currentIndex < document.pages.size) {
            document.pages[currentIndex]
        }
    }

    /**
     * 更新当前页面
     */
    suspend fun updateCurrentPage(page: WhiteboardPage) {
        val document = _currentDocument.value ?: return
        val currentIndex = document.currentPageIndex
        // The page at the current index is replaced whole and keeps its position; if the index is
        // out of range, nothing is published or saved.
        if (currentIndex >= 0 && currentIndex < document.pages.size) {
            val updatedPages = document.pages.toMutableList()
            updatedPages[currentIndex] = page

            val updatedDocument = document.copy(pages = updatedPages)
            _currentDocument.value = updatedDocument
            documentManager.saveDocument(updatedDocument)
        }
    }

    /**
     * Replaces the background of the current page only if the document, page and
     * background still match; restores the previous in-memory document if saving fails.
     */
    suspend fun replaceCurrentPageBackground(
        documentId: String,
        pageId: String,
        expectedBackground: PageBackground,
        replacement: PageBackground
    ): Boolean {
        val document = _currentDocument.value ?: return false
        val currentPage = document.pages.getOrNull(document.currentPageIndex) ?: return false
        // Each guard is a precondition the caller asserts: the same document, a paged rather than
        // infinite canvas, the same current page and a background equal to the expected one. Any
        // mismatch returns false with nothing changed.
        if (document.id != documentId ||
            document.metadata.isInfiniteCanvas ||
            currentPage.id != pageId ||
            currentPage.background != expectedBackground
        ) return false

        val nextPages = document.pages.toMutableList().apply {
            this[document.currentPageIndex] = currentPage.copy(background = replacement)
        }
        val updatedDocument = document.copy(pages = nextPages)
        // compareAndSet compares by equals, so if another update changed the document after it was
        // read above, this returns false instead of overwriting that update.
        if (!_currentDocument.compareAndSet(document, updatedDocument)) return false
        try {
            documentManager.saveDocument(updatedDocument)
        } catch (e: Exception) {
            // The rollback applies only if nothing has replaced the update in the meantime; the
            // exception still propagates, so callers see the failure rather than a false result.
            _currentDocument.compareAndSet(updatedDocument, document)
            throw e
        }
        return true
    }

    /**
     * 初始化文档
     * 优先加载上次打开的文档
     */
    suspend fun initializeDocument() {
        // Fallbacks run in order: the remembered ID, then the most recent document, then a new
        // document. The outer catch also creates a new document if listing or loading the recent
        // document fails.
        try {
            // 尝试加载上次打开的文档
            val lastOpenedId = getLastOpenedDocumentId()
            if (lastOpenedId != null) {
                try {
                    val document = documentManager.loadDocument(lastOpenedId)
                    _currentDocument.value = document
                    // The remembered ID is already stored, so this path writes nothing to
                    // preferences.
                    return
                } catch (e: Exception) {
                    // 上次打开的文档不存在（可能被删除），继续加载第一个
                }
            }

            // 如果上次文档不存在或未设置，尝试获取第一个文档
            val recentDocs = documentManager.getRecentDocuments(1)
            if (recentDocs.isNotEmpty()) {
                // 加载第一个文档
                val document = documentManager.loadDocument(recentDocs[0].id)
                _currentDocument.value = document
                saveLastOpenedDocumentId(document.id)
                return
            }

            // 如果没有任何文档，创建一个新的
            val document = documentManager.createDocument("新建文档", true)
            _currentDocument.value = document
            saveLastOpenedDocumentId(document.id)
        } catch (e: Exception) {
            // 读取失败，创建新文档
            val document = documentManager.createDocument("新建文档", true)
            _currentDocument.value = document
            saveLastOpenedDocumentId(document.id)
        }
    }

    /**
     * 创建新文档
     */
    suspend fun createNewDocument(title: String, isInfiniteCanvas: Boolean = true) {
        val document = documentManager.createDocument(title, isInfiniteCanvas)
        _currentDocument.value = document
        // Remembering the ID makes the next initializeDocument reopen this document.
        saveLastOpenedDocumentId(document.id)
    }

    /**
     * 重命名文档
     */
    suspend fun renameDocument(id: String, newTitle: String) {
        // Storage is renamed first; if that throws, the in-memory title is left unchanged.
        documentManager.renameDocument(id, newTitle)
        
        // 如果重命名的是当前文档，更新状态
        val currentDoc = _currentDocument.value
        if (currentDoc != null && currentDoc.id == id) {
            // Only the metadata is copied, with the new title and the current time; pages stay as
            // they are, and nothing is saved again because storage was already renamed.
            val updatedDoc = currentDoc.copy(
                metadata = currentDoc.metadata.copy(
                    title = newTitle,
                    modifiedAt = System.currentTimeMillis()
                )
            )
            _currentDocument.value = updatedDoc
        }
    }

    /**
     * 安全删除文档（不删除当前打开的文档）
     */
    suspend fun deleteDocuments(ids: List<String>) {
        val currentDocId = currentDocument.value?.id
        // The open document is filtered out; for example, IDs [a, b] with b open delete only a,
        // and a list holding only the open ID makes no call to DocumentManager.
        val safeToDelete = ids.filter { it != currentDocId }
        if (safeToDelete.isNotEmpty()) {
            documentManager.deleteDocuments(safeToDelete)
        }
    }

    /**
     * 删除单个文档（同 deleteDocuments，不删除当前打开的文档）
     */
    suspend fun deleteDocument(id: String) {
        deleteDocuments(listOf(id))
    }

    /**
     * 当前文档流
     */
    @JvmName("getCurrentDocumentFlow")
    fun getCurrentDocument(): StateFlow<WhiteboardDocument?> = currentDocument

    /**
     * 加载指定文档
     */
    suspend fun loadDocument(id: String) {
        // Unlike initializeDocument, a failure here is logged and rethrown, leaving the previous
        // document and the remembered ID untouched.
        try {
            val document = documentManager.loadDocument(id)
            _currentDocument.value = document
            saveLastOpenedDocumentId(document.id)
            println("WhiteboardRepository.loadDocument: 完成 ${document.id}")
        } catch (e: Exception) {
            println("WhiteboardRepository.loadDocument: 加载文档异常 $id - ${e.message}")
            e.printStackTrace()
            throw e
        }
    }

    /**
     * 保存文档
     */
    suspend fun saveDocument(document: WhiteboardDocument) {
        // Storage is written before the flow is updated, so a failed save leaves observers on the
        // old document.
        documentManager.saveDocument(document)
        _currentDocument.value = document
    }

    /**
     * 保存当前文档
     */
    suspend fun saveCurrentDocument() {
        // Does nothing when no document is open.
        currentDocument.value?.let { doc ->
            documentManager.saveDocument(doc)
        }
    }

    /**
     * 添加新页面
     */
    suspend fun addNewPage(width: Float, height: Float) {
        val currentDoc = currentDocument.value ?: return

        // The new page gets a fresh UUID and a default background. It is appended and becomes
        // current: with three pages, it lands at index 3.
        val newPage = WhiteboardPage(
            id = FileUtils.generateUUID(),
            width = width,
            height = height,
            background = PageBackground()
        )

        val newPages = currentDoc.pages + newPage
        val updatedDocument = currentDoc.copy(
            pages = newPages,
            currentPageIndex = newPages.size - 1
        )

        // Saved before publishing, so a failed save leaves the flow unchanged.
        documentManager.saveDocument(updatedDocument)
        _currentDocument.value = updatedDocument
    }

    /**
     * 获取文档的第一页
     */
    suspend fun getFirstPage(documentId: String): WhiteboardPage? {
        return documentManager.getFirstPage(documentId)
    }

    /**
     * 分页加载文档列表
     */
    suspend fun getDocumentsPage(limit: Int, offset: Int): List<cn.ralbelio.whiteboard.data.model.DocumentMetadata> {
        return documentManager.getDocumentsPage(limit, offset)
    }

    /**
     * 获取文档总数
     */
    suspend fun getDocumentCount(): Int {
        return documentManager.getDocumentCount()
    }

    /**
     * 在指定索引后插入新页面
     * @param width 页面宽度
     * @param height 页面高度
     * @param pageIndex 插入位置的索引（新页面会插入到此索引之后）
     */
    suspend fun insertPageAfterIndex(width: Float, height: Float, pageIndex: Int) {
        val currentDoc = currentDocument.value ?: return

        // pageIndex must name an existing page; inserting after the last page (index size - 1)
        // works as an append.
        if (pageIndex < 0 || pageIndex >= currentDoc.pages.size) return

        val newPage = WhiteboardPage(
            id = FileUtils.generateUUID(),
            width = width,
            height = height,
            background = PageBackground()
        )

        val mutablePages = currentDoc.pages.toMutableList()
        // For pages [A, B, C] and pageIndex 0, the result is [A, new, B, C], and index 1 becomes
        // current.
        mutablePages.add(pageIndex + 1, newPage)
        val newPages = mutablePages

        val updatedDocument = currentDoc.copy(
            pages = newPages,
            currentPageIndex = pageIndex + 1  // 切换到新插入的页面
        )

        documentManager.saveDocument(updatedDocument)
        _currentDocument.value = updatedDocument
    }

    /**
     * 删除当前页面
     */
    suspend fun deleteCurrentPage() {
        val currentDoc = currentDocument.value ?: return
        val currentIndex = currentDoc.currentPageIndex

        // A one-page document or a negative index is left as it is, so this method never removes
        // the only page.
        if (currentDoc.pages.size <= 1 || currentIndex < 0) return

        // Storage drops the page by index through deletePage rather than a full saveDocument, so
        // the in-memory list below must mirror that removal exactly.
        documentManager.deletePage(currentDoc.id, currentIndex)

        val newPages = currentDoc.pages.toMutableList()
        newPages.removeAt(currentIndex)

        // Deleting the last of three pages (index 2) selects the new last page, index 1; otherwise
        // the following page slides into the same index.
        val newPageIndex = if (currentIndex >= newPages.size) {
            newPages.size - 1
        } else {
            currentIndex
        }

        val updatedDocument = currentDoc.copy(
            pages = newPages,
            currentPageIndex = newPageIndex
        )

        _currentDocument.value = updatedDocument
    }

    /**
     * 删除指定页面
     */
    suspend fun deletePages(pageIds: List<String>) {
        val currentDoc = _currentDocument.value ?: return
        
        // 找出要删除的页面索引
        val pageIndicesToDelete = currentDoc.pages
            .withIndex()
            .filter { pageIds.contains(it.value.id) }
            .map { it.index }
            .sortedDescending() // 从后往前删除避免索引变化

        // IDs that match no page are ignored; if none match, nothing changes.
        if (pageIndicesToDelete.isEmpty()) return

        val updatedPages = currentDoc.pages.toMutableList()
        for (index in pageIndicesToDelete) {
            updatedPages.removeAt(index)
        }
        // Deleting every page is refused: the method returns before saving or publishing, so the
        // document keeps all its pages.
        if (updatedPages.isEmpty()) return

        // 调整 currentPageIndex
        val oldIndex = currentDoc.currentPageIndex
        // Example: pages 0 to 4 with page 2 current; deleting pages 1 and 2 gives 2 - 1 = 1, which
        // is the old page 3.
        var newPageIndex = if (pageIndicesToDelete.contains(oldIndex)) {
            // 当前页被删除时重新选择页面
            // The page that takes its place; past the end, the range check below picks the last.
            oldIndex - pageIndicesToDelete.count { it < oldIndex }
        } else if (oldIndex >= updatedPages.size) {
            updatedPages.size - 1
        } else {
            // Pages removed before the current one shift it left: with page 4 current, removing
            // pages 1 and 2 makes it index 2.
            val numDecrement = pageIndicesToDelete.count { it < oldIndex }
            oldIndex - numDecrement
        }

        // 确保索引在有效范围内
        newPageIndex = newPageIndex.coerceIn(0, updatedPages.size - 1)

        val updatedDocument = currentDoc.copy(
            pages = updatedPages,
            currentPageIndex = newPageIndex
        )

        // 同步持久化到存储
        documentManager.saveDocument(updatedDocument)
        // 更新内存状态
        _currentDocument.value = updatedDocument
    }

    /**
     * 导出文档
     */
    suspend fun exportDocument(
        format: WhiteboardViewModel.ExportFormat,
        path: String
    ) {
        // TODO: 实现导出功能
    }

    /**
     * 获取所有文档列表
     */
    suspend fun getAllDocuments(): List<cn.ralbelio.whiteboard.data.model.DocumentMetadata> {
        return documentManager.getAllDocuments()
    }

    /**
     * 搜索文档
     */
    suspend fun searchDocuments(query: String): List<cn.ralbelio.whiteboard.data.model.DocumentMetadata> {
        // The query is passed on unchanged; DocumentManager decides which documents match.
        return documentManager.searchDocuments(query)
    }
}
