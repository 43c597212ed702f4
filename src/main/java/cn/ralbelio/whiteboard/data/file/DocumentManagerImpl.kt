/*
 * Keeps each whiteboard document as a JSON file named "document_<id>" and mirrors its summary into
 * database index, tag and recent tables. Page edits follow one path: loadDocument reads the JSON,
 * the method changes the page list, and saveDocument stamps modifiedAt, writes the JSON and
 * refreshes the index and tags only once the file is confirmed present. currentDocument caches the
 * last document created, loaded or saved; the auto-save loop on the injected scope re-saves it,
 * and thumbnail rendering updates it. Listing methods combine index rows with fields read back
 * from each document's JSON, while deletion removes the JSON, autosave snapshots, per-page image
 * files, directories and database rows.
 */
package cn.ralbelio.whiteboard.data.file

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import cn.ralbelio.whiteboard.data.db.entity.DocumentIndexEntity
import cn.ralbelio.whiteboard.data.local.dao.DocumentIndexDao
import cn.ralbelio.whiteboard.data.local.dao.TagDao
import cn.ralbelio.whiteboard.data.local.database.WhiteboardDatabase
import cn.ralbelio.whiteboard.data.model.DocumentMetadata
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import cn.ralbelio.whiteboard.util.DisplayUtils
import cn.ralbelio.whiteboard.util.FileUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文档管理器实现
 * 负责文档的创建、加载、保存、删除等功能
 */
class DocumentManagerImpl(
    private val context: Context,
    private val database: WhiteboardDatabase,
    private val coroutineScope: CoroutineScope
) : DocumentManager {

    /**
     * Thumbnails are always 200 x 300 pixels, whatever the page size or canvas mode.
     */
    companion object {
        private const val THUMBNAIL_WIDTH = 200
        private const val THUMBNAIL_HEIGHT = 300
        /** 无限画布模式下各维度最小尺寸（像素） */
        private const val INFINITE_MIN_SIZE = 12000f
        /** 无限画布模式下相对于屏幕的初始扩展倍数 */
        private const val INFINITE_SIZE_MULTIPLIER = 10f
    }

    /**
     * Both DAOs are taken once from the database and reused by every call below.
     */
    private val documentIndexDao: DocumentIndexDao = database.documentIndexDao()
    private val tagDao: TagDao = database.tagDao()
    /**
     * Files here are addressed by a base name plus a FileType, such as "document_<id>" with JSON
     * or "canvas_draw_<pageId>" with IMAGE.
     */
    private val persistenceManager = PersistenceManager(context)

    /**
     * Set by create, load, save, rename and thumbnail rendering, and cleared when its document is
     * deleted; the auto-save loop reads it on each tick, so whatever is cached here is what gets
     * written.
     */
    private var currentDocument: WhiteboardDocument? = null
    /**
     * At most one loop is kept, because enableAutoSave cancels the previous job before it stores
     * the new one.
     */
    private var autoSaveJob: Job? = null

    /**
     * Builds a one-page document sized for the chosen canvas mode and persists it through
     * saveDocument; if that throws, the directories stay on disk but no recent entry is added and
     * the cache is not set.
     */
    override suspend fun createDocument(title: String, isInfiniteCanvas: Boolean): WhiteboardDocument {
        val documentId = FileUtils.generateUUID()
        val documentDir = getDocumentDirectory(documentId)
        // mkdirs must run first, since each mkdir below creates only one level and fails when its
        // parent is missing.
        documentDir.mkdirs()

        // 创建子目录
        File(documentDir, "thumbnails").mkdir()
        File(documentDir, "images").mkdir()
        File(documentDir, "autosave").mkdir()

        val displaySize = DisplayUtils.getScreenSize(context)
        val pageWidth: Float
        val pageHeight: Float
        if (isInfiniteCanvas) {
            // 无限画布：初始页面尺寸为屏幕的 10 倍，保证至少 12000px
            pageWidth = maxOf(displaySize.width * INFINITE_SIZE_MULTIPLIER, INFINITE_MIN_SIZE)
            // For a 1080 x 2400 screen, width is max(10800, 12000) = 12000 and height is
            // max(24000, 12000) = 24000.
            pageHeight = maxOf(displaySize.height * INFINITE_SIZE_MULTIPLIER, INFINITE_MIN_SIZE)
        } else {
            // A fixed canvas uses exactly one screen's size.
            pageWidth = displaySize.width
            pageHeight = displaySize.height
        }

        val defaultPage = WhiteboardPage(
            id = FileUtils.generateUUID(),
            width = pageWidth,
            height = pageHeight,
            background = PageBackground()
        )

        // createdAt and modifiedAt come from two clock reads, and saveDocument replaces modifiedAt
        // with a newer value anyway.
        val document = WhiteboardDocument(
            id = documentId,
            metadata = DocumentMetadata(
                id = documentId,
                title = title,
                createdAt = System.currentTimeMillis(),
                modifiedAt = System.currentTimeMillis(),
                isInfiniteCanvas = isInfiniteCanvas
            ),
            pages = listOf(defaultPage),
            currentPageIndex = 0
        )

        // This writes the JSON and the index row, so the document becomes listable before it is
        // marked as recent.
        saveDocument(document)
        // 记录最近打开
        database.recentDocumentDao().addRecentDocument(documentId)
        // This overwrites the copy that saveDocument cached, so the cached modifiedAt is the one
        // set at construction.
        currentDocument = document
        return document
    }

    /**
     * The index row is updated first; if the JSON is missing or cannot be parsed, only the index
     * gets the new title.
     */
    override suspend fun renameDocument(id: String, newTitle: String) {
        database.documentIndexDao().updateDocumentTitle(id, newTitle)
        // The JSON keeps the title too, so the next load and save of this document don't write
        // the old title back.
        persistenceManager.loadFromJson<WhiteboardDocument>("document_$id", WhiteboardDocument::class)?.let { document ->
            persistenceManager.saveAsJson(document.copy(metadata = document.metadata.copy(title = newTitle)), "document_$id")
        }
        // Only a cached copy with the same id changes, so the auto-save loop does not write the
        // old title back.
        currentDocument?.takeIf { it.id == id }?.let { cached ->
            currentDocument = cached.copy(metadata = cached.metadata.copy(title = newTitle))
        }
    }

    /**
     * Each id is deleted on its own, so a failure is logged and the rest still run, while
     * deletions that already finished stay done.
     */
    override suspend fun deleteDocuments(ids: List<String>) {
        var deletedCount = 0
        for (id in ids) {
            try {
                deleteDocument(id)
                deletedCount++
            } catch (e: Exception) {
                println(" 监听状态变化 - DocumentManagerImpl.deleteDocuments: 删除文档 $id 失败: ${e.message}")
            }
        }
    }

    /**
     * Both a missing file and a file that fails to parse end in FileNotFoundException, with
     * different messages; any exception is printed and then rethrown to the caller.
     */
    override suspend fun loadDocument(id: String): WhiteboardDocument {
        try {
            // 检查文档文件是否存在
            val documentFileExists = persistenceManager.fileExists("document_$id", PersistenceManager.FileType.JSON)
            // This hand-built path is used only for the checks below when loading fails.
            val documentFile = File(File(context.filesDir, "json"), "document_$id.json")
            
            // The existence check comes first so that a missing document fails before any parsing
            // is tried.
            if (!documentFileExists) {
                throw FileNotFoundException("Document file not found: $id")
            }
            
            // 尝试加载文档
            val document = persistenceManager.loadFromJson<WhiteboardDocument>("document_$id", WhiteboardDocument::class)
            
            if (document == null) {
                // 如果文档加载失败，尝试读取文件内容进行调试
                if (documentFile.exists() && documentFile.length() > 0) {
                    try {
                        documentFile.readText()
                    } catch (e: Exception) {
                        println(" 监听状态变化 - DocumentManagerImpl.loadDocument: 无法读取文件内容: ${e.message}")
                    }
                }
                throw FileNotFoundException("Document could not be loaded: $id")
            }
            
            // 更新最近打开时间
            database.recentDocumentDao().addRecentDocument(id)
            
            // 更新文档索引中的最后打开时间
            documentIndexDao.updateLastOpenedTime(id)
            
            // Reaching here also means the recent and last-opened records were updated, so any
            // add, insert, update or delete page call counts as opening the document.
            currentDocument = document
            return document
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * The caller's object is not changed; a copy with a fresh modifiedAt is what gets written and
     * cached.
     */
    override suspend fun saveDocument(document: WhiteboardDocument) {
        // 更新最后修改时间
        val updatedMetadata = document.metadata.copy(
            modifiedAt = System.currentTimeMillis()
        )
        val updatedDocument = document.copy(metadata = updatedMetadata)

        // 保存到文件
        val documentPath = persistenceManager.saveAsJson(updatedDocument, "document_${document.id}")
        
        // 验证文件是否存在
        val fileExists = persistenceManager.fileExists("document_${document.id}", PersistenceManager.FileType.JSON)
        
        // Both the save result and the existence check must be true; a null from fileExists counts
        // as failure.
        if (fileExists == true && documentPath) {
            // 计算文档大小
            val documentSize = calculateDocumentSize(document.id)
            
            // 更新索引
            val indexEntity = DocumentIndexEntity(
                id = document.id,
                title = updatedMetadata.title,
                description = updatedMetadata.description,
                createdAt = updatedMetadata.createdAt,
                modifiedAt = updatedMetadata.modifiedAt,
                thumbnailPath = updatedMetadata.thumbnailPath,
                pageCount = document.pages.size,
                lastOpenedAt = System.currentTimeMillis(),
                fileSize = documentSize,
                tags = updatedMetadata.tags.joinToString(",")
            )
            documentIndexDao.insert(indexEntity)

            // 同步标签到标签表
            tagDao.updateDocumentTags(document.id, updatedMetadata.tags)

            // The cache always holds the stamped copy, so the next auto-save starts from what is
            // on disk.
            currentDocument = updatedDocument
        } else {
            // On failure the index, tags and cache are left as they were.
            throw IOException("Failed to persist document ${document.id}")
        }
    }

    /**
     * The order matters: page ids are read first, then files are removed, then database rows, and
     * finally the cache is cleared.
     */
    override suspend fun deleteDocument(id: String) {
        try {
            // The page ids are read from the document JSON, so before it is deleted.
            val pageIds = getPageIdsForDocument(id)
            // 删除文档JSON文件
            persistenceManager.deleteFile("document_$id", PersistenceManager.FileType.JSON)
            // With no file to keep, every "autosave_<id>_" snapshot is removed.
            deleteAutoSaveSnapshots(id)
            
            persistenceManager.fileExists("document_$id", PersistenceManager.FileType.JSON)
            
            // 删除与该文档相关的图像文件（绘制、后台图像和后台平铺）
            for (pageId in pageIds) {
                // Each page id is tried under both drawing-file names, one with the document id
                // and one without, plus both background files.
                persistenceManager.deleteFile("canvas_draw_$pageId", PersistenceManager.FileType.IMAGE)
                persistenceManager.deleteFile("canvas_draw_${id}_$pageId", PersistenceManager.FileType.IMAGE)
                persistenceManager.deleteFile("canvas_background_image_${id}_$pageId", PersistenceManager.FileType.IMAGE)
                persistenceManager.deleteFile("canvas_background_tile_${id}_$pageId", PersistenceManager.FileType.IMAGE)
            }
            
            // 删除存储在文档目录中的所有文件
            val documentsDir = File(context.filesDir, "documents/$id")
            if (documentsDir.exists()) {
                documentsDir.deleteRecursively()
            }
            
            // 删除应用文件目录中的所有内容
            val appDirectory = File(FileUtils.getAppFilesDir(context), id)
            if (appDirectory.exists()) {
                appDirectory.deleteRecursively()
            }
            
            // 删除数据库条目
            documentIndexDao.deleteById(id)

            // 清理标签表
            tagDao.deleteByDocumentId(id)

            // 从最近文档表中删除
            database.recentDocumentDao().deleteById(id)
            
            // Clearing the cache stops the auto-save loop from writing the deleted document back
            // to disk.
            if (currentDocument?.id == id) {
                currentDocument = null
            }
        } catch (e: Exception) {
            // An exception partway leaves the earlier steps done; it is printed and then rethrown.
            e.printStackTrace()
            throw e
        }
    }
    
    /**
     * Any error or a missing JSON gives an empty list, so deleteDocument still goes on but removes
     * no per-page image files.
     */
    private suspend fun getPageIdsForDocument(documentId: String): List<String> {
        return try {
            val document = persistenceManager.loadFromJson<WhiteboardDocument>("document_$documentId", WhiteboardDocument::class)
            document?.pages?.map { it.id } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The new page is appended and saved, then its thumbnail is drawn; if the load fails, nothing
     * is changed.
     */
    override suspend fun addPage(documentId: String, page: WhiteboardPage) {
        val document = loadDocument(documentId)
        // 确保页面有背景对象，用于缩略图渲染
        val pageToAdd = if (page.background == null) {
            page.copy(background = PageBackground())
        } else {
            page
        }
        val updatedPages = document.pages + pageToAdd
        val updatedDocument = document.copy(pages = updatedPages)
        saveDocument(updatedDocument)
        // The new page is last, so its thumbnail index is size - 1; for a third page that is
        // page_2.jpg.
        generateThumbnail(updatedDocument, updatedPages.size - 1)
        documentIndexDao.updatePageCount(documentId, updatedPages.size)
    }

    /**
     * This reads the JSON directly, with no recent-entry, index or cache side effects, and returns
     * null when the file is missing or unreadable.
     */
    override suspend fun getFirstPage(documentId: String): WhiteboardPage? {
        return try {
            val document = persistenceManager.loadFromJson<WhiteboardDocument>("document_$documentId", WhiteboardDocument::class)
            document?.pages?.firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * pageIndex must name an existing page, or the call returns without saving; pages [A, B, C]
     * with pageIndex 1 become [A, B, new, C], and the new page becomes current at index 2.
     */
    override suspend fun insertPageAfterIndex(documentId: String, pageIndex: Int, page: WhiteboardPage) {
        val document = loadDocument(documentId)
        if (pageIndex < 0 || pageIndex >= document.pages.size) return
        // 确保页面有背景对象，用于缩略图渲染
        val pageToInsert = if (page.background == null) {
            page.copy(background = PageBackground())
        } else {
            page
        }
        val updatedPages = document.pages.toMutableList().apply {
            add(pageIndex + 1, pageToInsert)
        }
        val updatedDocument = document.copy(pages = updatedPages, currentPageIndex = pageIndex + 1)
        saveDocument(updatedDocument)
        // Thumbnails are named by position, and only the new page's file is rewritten here.
        generateThumbnail(updatedDocument, pageIndex + 1)
        documentIndexDao.updatePageCount(documentId, updatedPages.size)
    }

    /**
     * The page is replaced as given, with no background filled in and no change to the page count;
     * an out-of-range index returns without saving.
     */
    override suspend fun updatePage(documentId: String, pageIndex: Int, page: WhiteboardPage) {
        val document = loadDocument(documentId)
        if (pageIndex < 0 || pageIndex >= document.pages.size) return
        val updatedPages = document.pages.toMutableList().apply {
            set(pageIndex, page)
        }
        val updatedDocument = document.copy(pages = updatedPages)
        saveDocument(updatedDocument)
        generateThumbnail(updatedDocument, pageIndex)
    }

    /**
     * The last remaining page is never deleted, and an out-of-range index returns without saving.
     */
    override suspend fun deletePage(documentId: String, pageIndex: Int) {
        val document = loadDocument(documentId)
        if (document.pages.size <= 1 || pageIndex < 0 || pageIndex >= document.pages.size) return
        val pageIdToDelete = document.pages[pageIndex].id
        val updatedPages = document.pages.toMutableList().apply {
            removeAt(pageIndex)
        }
        // 更新当前页面索引，如果删除的是当前页面或之前的页面，调整索引
        val newCurrentIndex = when {
            document.currentPageIndex >= updatedPages.size -> updatedPages.size - 1
            document.currentPageIndex > pageIndex -> document.currentPageIndex - 1
            else -> document.currentPageIndex
        }
        val updatedDocument = document.copy(
            pages = updatedPages,
            currentPageIndex = newCurrentIndex
        )
        // Files are removed only after the save succeeds, so if saving throws, the page's drawing
        // and background data remain on disk.
        saveDocument(updatedDocument)
        // 删除该页面的绘制数据文件（图像文件）
        persistenceManager.deleteFile(fileName = "canvas_draw_$pageIdToDelete", fileType = PersistenceManager.FileType.IMAGE)
        persistenceManager.deleteFile(
            fileName = "canvas_draw_${documentId}_$pageIdToDelete",
            fileType = PersistenceManager.FileType.IMAGE
        )
        // 删除该页面的后台数据文件（含后台图像和后台平铺，图像文件）
        persistenceManager.deleteFile(
            fileName = "canvas_background_image_${documentId}_$pageIdToDelete",
            fileType = PersistenceManager.FileType.IMAGE
        )
        persistenceManager.deleteFile(
            fileName = "canvas_background_tile_${documentId}_$pageIdToDelete",
            fileType = PersistenceManager.FileType.IMAGE
        )
        // 删除该页面的覆盖层数据文件（JSON文件）
        persistenceManager.deleteFile(
            fileName = "overlay_${documentId}_$pageIdToDelete",
            fileType = PersistenceManager.FileType.JSON
        )
        documentIndexDao.updatePageCount(documentId, updatedPages.size)
    }

    /**
     * The guard counts list entries, not distinct valid pages, so duplicates or out-of-range
     * values make it refuse sooner; indices outside the page range are otherwise ignored.
     */
    override suspend fun deletePages(documentId: String, pageIndices: List<Int>) {
        val document = loadDocument(documentId)
        // 确保删除后至少保留1页
        if (document.pages.size - pageIndices.size < 1) return
        val pageIdsToDelete = pageIndices.mapNotNull { index ->
            if (index >= 0 && index < document.pages.size) document.pages[index].id else null
        }
        // Pages are filtered by their old positions, so the order of pageIndices does not matter.
        val updatedPages = document.pages.filterIndexed { i, _ -> i !in pageIndices }
        
        // 更新当前页面索引
        val newCurrentIndex = when {
            document.currentPageIndex in pageIndices -> {
                // 当前页在删除列表中，找最近的未删除页
                val remainingIndices = document.pages.indices
                    .filter { it !in pageIndices }
                if (remainingIndices.isNotEmpty()) {
                    remainingIndices.minByOrNull { abs(it - document.currentPageIndex) } ?: 0
                } else {
                    0
                }
            }
            document.currentPageIndex >= updatedPages.size -> updatedPages.size - 1
            else -> {
                // 当前页不在删除列表中，找偏移
                val offset = pageIndices.count { it < document.currentPageIndex }
                document.currentPageIndex - offset
            }
        }
        
        // coerceIn keeps the stored index between 0 and the last remaining page.
        val updatedDocument = document.copy(
            pages = updatedPages,
            currentPageIndex = newCurrentIndex.coerceIn(0, updatedPages.size - 1)
        )
        saveDocument(updatedDocument)
        for (pageId in pageIdsToDelete) {
            persistenceManager.deleteFile(fileName = "canvas_draw_$pageId", fileType = PersistenceManager.FileType.IMAGE)
            persistenceManager.deleteFile(
                fileName = "canvas_draw_${documentId}_$pageId",
                fileType = PersistenceManager.FileType.IMAGE
            )
            persistenceManager.deleteFile(
                fileName = "canvas_background_image_${documentId}_$pageId",
                fileType = PersistenceManager.FileType.IMAGE
            )
            persistenceManager.deleteFile(
                fileName = "canvas_background_tile_${documentId}_$pageId",
                fileType = PersistenceManager.FileType.IMAGE
            )
            persistenceManager.deleteFile(
                fileName = "overlay_${documentId}_$pageId",
                fileType = PersistenceManager.FileType.JSON
            )
        }
        documentIndexDao.updatePageCount(documentId, updatedPages.size)
    }

    /**
     * The index row supplies the title, dates, thumbnail and tags; the JSON supplies the canvas
     * mode and import fields, which fall back to false or null when it cannot be read.
     */
    override suspend fun getRecentDocuments(limit: Int): List<DocumentMetadata> {
        // 从数据库获取最近文档ID，然后加载完整的文档元数据
        return documentIndexDao.getRecentDocuments(limit).map { indexEntity ->
            // 尝试加载存储的元数据以获取画布类型等信息
            val document = loadStoredMetadata(indexEntity.id)

            DocumentMetadata(
                id = indexEntity.id,
                title = indexEntity.title,
                description = indexEntity.description,
                createdAt = indexEntity.createdAt,
                modifiedAt = indexEntity.modifiedAt,
                thumbnailPath = indexEntity.thumbnailPath,
                tags = indexEntity.tags.split(",").filter { it.isNotEmpty() },
                isInfiniteCanvas = document?.isInfiniteCanvas ?: false,
                refFileName = document?.refFileName,
                pdfImportSourceKey = document?.pdfImportSourceKey,
                pdfImportSourceTitle = document?.pdfImportSourceTitle,
                pdfImportSourceUrl = document?.pdfImportSourceUrl
            )
        }
    }

    /**
     * The merge is the same as in getRecentDocuments, over every index row.
     */
    override suspend fun getAllDocuments(): List<DocumentMetadata> {
        // 从数据库获取所有文档ID，然后加载完整的文档元数据
        return documentIndexDao.getAllDocuments().map { indexEntity ->
            val document = loadStoredMetadata(indexEntity.id)

            DocumentMetadata(
                id = indexEntity.id,
                title = indexEntity.title,
                description = indexEntity.description,
                createdAt = indexEntity.createdAt,
                modifiedAt = indexEntity.modifiedAt,
                thumbnailPath = indexEntity.thumbnailPath,
                tags = indexEntity.tags.split(",").filter { it.isNotEmpty() },
                isInfiniteCanvas = document?.isInfiniteCanvas ?: false,
                refFileName = document?.refFileName,
                pdfImportSourceKey = document?.pdfImportSourceKey,
                pdfImportSourceTitle = document?.pdfImportSourceTitle,
                pdfImportSourceUrl = document?.pdfImportSourceUrl
            )
        }
    }

    /**
     * limit and offset go straight to the DAO, and each returned row is merged with its JSON as
     * above.
     */
    override suspend fun getDocumentsPage(limit: Int, offset: Int): List<DocumentMetadata> {
        return documentIndexDao.getDocumentsPaged(limit, offset).map { indexEntity ->
            val document = loadStoredMetadata(indexEntity.id)

            DocumentMetadata(
                id = indexEntity.id,
                title = indexEntity.title,
                description = indexEntity.description,
                createdAt = indexEntity.createdAt,
                modifiedAt = indexEntity.modifiedAt,
                thumbnailPath = indexEntity.thumbnailPath,
                tags = indexEntity.tags.split(",").filter { it.isNotEmpty() },
                isInfiniteCanvas = document?.isInfiniteCanvas ?: false,
                refFileName = document?.refFileName,
                pdfImportSourceKey = document?.pdfImportSourceKey,
                pdfImportSourceTitle = document?.pdfImportSourceTitle,
                pdfImportSourceUrl = document?.pdfImportSourceUrl
            )
        }
    }

    override suspend fun getDocumentCount(): Int {
        return documentIndexDao.getDocumentCount()
    }

    /**
     * Which rows match the query is decided by the DAO; each match is merged with its JSON as
     * above.
     */
    override suspend fun searchDocuments(query: String): List<DocumentMetadata> {
        return documentIndexDao.searchDocuments(query).map { indexEntity ->
            val document = loadStoredMetadata(indexEntity.id)

            DocumentMetadata(
                id = indexEntity.id,
                title = indexEntity.title,
                description = indexEntity.description,
                createdAt = indexEntity.createdAt,
                modifiedAt = indexEntity.modifiedAt,
                thumbnailPath = indexEntity.thumbnailPath,
                tags = indexEntity.tags.split(",").filter { it.isNotEmpty() },
                isInfiniteCanvas = document?.isInfiniteCanvas ?: false,
                refFileName = document?.refFileName,
                pdfImportSourceKey = document?.pdfImportSourceKey,
                pdfImportSourceTitle = document?.pdfImportSourceTitle,
                pdfImportSourceUrl = document?.pdfImportSourceUrl
            )
        }
    }

    /**
     * The first save happens at once and then repeats after each interval; when nothing is cached,
     * a tick only waits.
     */
    override suspend fun enableAutoSave(interval: Long) {
        autoSaveJob?.cancel()
        autoSaveJob = coroutineScope.launch {
            // The loop stops when the job is cancelled at delay or at this check; an exception
            // from saveDocument ends the loop and passes to the scope.
            while (isActive) {
                currentDocument?.let { document ->
                    saveDocument(document)
                    // Each tick writes a new file named with the current millisecond timestamp, and
                    // older snapshots of the same document are then removed.
                    saveAutoSaveSnapshot(document)
                }
                // A non-positive interval makes delay return at once, so saves run back to back.
                delay(interval)
            }
        }
    }

    /**
     * Cancelling does not wait for a save already in progress to finish.
     */
    override suspend fun disableAutoSave() {
        autoSaveJob?.cancel()
        autoSaveJob = null
    }

    /**
     * Snapshots are named "autosave_<id>_<ms>"; older ones are removed only after the new one has
     * been written, so a failed write keeps the previous snapshots.
     */
    private suspend fun saveAutoSaveSnapshot(document: WhiteboardDocument) {
        val timestamp = System.currentTimeMillis()
        val snapshotName = "autosave_${document.id}_$timestamp"
        if (persistenceManager.saveAsJson(document, snapshotName)) {
            deleteAutoSaveSnapshots(document.id, "$snapshotName.json")
        }
    }

    /**
     * listFiles returns null when the directory is missing, and then nothing is deleted.
     */
    private fun deleteAutoSaveSnapshots(documentId: String, keepFileName: String? = null) {
        File(context.filesDir, PersistenceManager.JSON_DIR).listFiles { file ->
            file.name.startsWith("autosave_${documentId}_") && file.name != keepFileName
        }?.forEach { it.delete() }
    }

    /**
     * The call hops to Default here and then to IO inside renderThumbnail; the caller waits until
     * the file is written.
     */
    private suspend fun generateThumbnail(document: WhiteboardDocument, pageIndex: Int) {
        // 在后台线程生成缩略图
        withContext(Dispatchers.Default) {
            renderThumbnail(document, pageIndex)
        }
    }

    /**
     * 生成页面缩略图
     */
    private suspend fun renderThumbnail(document: WhiteboardDocument, pageIndex: Int) = withContext(Dispatchers.IO) {
        // pageIndex must be in range, or this throws; every caller passes an index it has already
        // checked.
        val page = document.pages[pageIndex]
        val width = THUMBNAIL_WIDTH
        val height = THUMBNAIL_HEIGHT
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Only the background color is painted, so the thumbnail shows no strokes or images.
        canvas.drawColor(page.background.color.toArgb())

        val thumbnailDir = File(getDocumentDirectory(document.id), "thumbnails")
        thumbnailDir.mkdirs()
        val thumbnailFile = File(thumbnailDir, "page_$pageIndex.jpg")

        // use closes the stream even if compress fails, and JPEG is saved at quality 90.
        FileOutputStream(thumbnailFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }

        // Page 0's thumbnail becomes the document's thumbnail; it is written with saveAsJson
        // instead of saveDocument, so modifiedAt stays the same.
        if (pageIndex == 0) {
            val newMeta = document.metadata.copy(thumbnailPath = thumbnailFile.absolutePath)
            // 注意：不要用 modifiedAt 覆盖，这里只更新 thumbnailPath
            val updatedDoc = document.copy(metadata = newMeta)
            currentDocument = updatedDoc
            persistenceManager.saveAsJson(updatedDoc, "document_${document.id}")
            // The index row written by saveDocument still has the old path, so the thumbnail
            // column is set here.
            documentIndexDao.updateThumbnail(document.id, thumbnailFile.absolutePath)
        }
    }

    /**
     * 获取文档存储目录
     * 每个文档一个目录 documents/<文档ID>，删除文档时整体删除
     */
    private fun getDocumentDirectory(documentId: String): File {
        // Each document has its own directory, and deleteDocument removes it in one step.
        return File(context.filesDir, "documents/$documentId")
    }
    
    /**
     * 计算文档文件大小
     */
    private fun calculateDocumentSize(documentId: String): Long {
        // This hand-built path is used only to measure the JSON's size.
        val documentFile = File(File(context.filesDir, "json"), "document_$documentId.json")
        // A missing file is reported as size 0 instead of an error.
        return if (documentFile.exists()) {
            documentFile.length()
        } else {
            0L
        }
    }

    /**
     * Returns null for a missing file or any error, which the listing methods turn into default
     * field values.
     */
    private suspend fun loadStoredMetadata(documentId: String): DocumentMetadata? {
        return try {
            val document = persistenceManager.loadFromJson<WhiteboardDocument>(
                "document_$documentId",
                WhiteboardDocument::class
            )
            document?.metadata
        } catch (e: Exception) {
            null
        }
    }
}
