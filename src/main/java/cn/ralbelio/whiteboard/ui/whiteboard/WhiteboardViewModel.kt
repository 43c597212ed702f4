/*
 * Keeps the whiteboard screen's document state on top of WhiteboardRepository. A collector started
 * in init copies each emitted document into _latestDocument, the current page and the page list.
 * Most actions read _latestDocument, call the repository, and leave it to the next emission to
 * refresh the UI. Actions that leave a finite-canvas page first force-save it through the
 * CanvasViewModel passed to connectCanvasViewModel. The file list is paged using a plain offset
 * field and an in-flight flag. PDF imports wait on a CompletableDeferred until the UI calls
 * resolvePdfImportConfirmation, and mutexes serialise confirmations, anchor updates and
 * collaboration document setup.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.model.CanvasBookmark
import cn.ralbelio.whiteboard.data.model.DocumentMetadata
import cn.ralbelio.whiteboard.data.model.InfiniteCanvasAnchor
import cn.ralbelio.whiteboard.data.model.InfiniteCanvasBounds
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.dialogs.WhiteboardFile
import cn.ralbelio.whiteboard.ui.imagecrop.BackgroundCropTarget
import cn.ralbelio.whiteboard.util.BitmapUtils
import cn.ralbelio.whiteboard.util.DisplayUtils
import cn.ralbelio.whiteboard.util.FileUtils
import cn.ralbelio.whiteboard.util.PdfResourceManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Trims an import metadata value and turns null or blank into null, so "  key " and "key" compare
 * equal and whitespace-only values are never stored.
 */
private fun normalizedPdfImportMetadataValue(value: String?): String? {
    return value?.trim()
        ?.takeIf { it.isNotEmpty() }
}

/**
 * The repository is public because the cropped-background helper functions in this package reach
 * model.repository directly.
 */
@HiltViewModel
class WhiteboardViewModel @Inject constructor(
    val repository: WhiteboardRepository
) : ViewModel() {

    companion object {
        private const val AUTO_TITLE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

        private const val AUTO_TITLE_LENGTH = 6

        /** 协作房间标签前缀 */
        private const val COLLAB_ROOM_TAG_PREFIX = "collab_room:"

        private const val COLLAB_TITLE_PREFIX = "Collab"

        /** 文件列表分页大小 */
        private const val FILES_PAGE_SIZE = 60

        private const val MAX_RECENT_STROKE_ANCHORS = 100

        /**
         * Log tag used by the Uri PDF import and the collaboration setup error logs.
         */
        private const val TAG = "WhiteboardViewModel"
        /**
         * Prefix of the room tag written into collaboration document metadata; tags beginning with
         * it are matched without regard to case.
         */
        private const val COLLABORATION_ROOM_TAG_PREFIX = "collab_room:"
        /**
         * Batch size used when scanning stored metadata for a collaboration room's document.
         */
        private const val FILE_LIST_PAGE_SIZE = 60
        /**
         * Log tag for the old-image import path.
         */
        private const val DEBUG_TAG = "WhiteboardViewModel"
    }

    // 关联ViewModel
    private var _canvasViewModel: CanvasViewModel? = null
    /**
     * Created on demand by the scanned-page and old-image imports when none was connected, because
     * both need its saveBitmapToFile.
     */
    private var _backgroundViewModel: BackgroundViewModel? = null

    // 状态管理
    val currentDocument: StateFlow<WhiteboardDocument?> = repository.currentDocument

    /**
     * Page at the document's currentPageIndex, or null when there is no document or the index is
     * out of range; it is written only through safeUpdateCurrentPage.
     */
    private val _currentPage = mutableStateOf<WhiteboardPage?>(null)
    val currentPage: State<WhiteboardPage?> = _currentPage

    /**
     * One PageItem per document page, in order, rebuilt by updatePagesList from each document
     * emission.
     */
    private val _pages = mutableStateOf<List<PageItem>>(emptyList())
    val pages: State<List<PageItem>> = _pages

    // 文件列表，支持分页加载更多
    private val _files = MutableStateFlow<List<WhiteboardFile>>(emptyList())
    val files: StateFlow<List<WhiteboardFile>> = _files.asStateFlow()

    // 是否还有更多文件
    private val _hasMoreFiles = MutableStateFlow(false)
    /**
     * True only when the last fetched page was full, which is the only hint that another fetch
     * could return more.
     */
    val hasMoreFiles: StateFlow<Boolean> = _hasMoreFiles.asStateFlow()

    // 是否正在加载更多文件
    private val _isLoadingMoreFiles = MutableStateFlow(false)
    val isLoadingMoreFiles: StateFlow<Boolean> = _isLoadingMoreFiles.asStateFlow()

    // 分页偏移量和请求进行中标记（不受 Compose 重组影响）
    private var filesOffset = 0
    /**
     * While set, a second loadFilesPage call returns at once instead of fetching the same offset
     * again.
     */
    private var filesRequestInProgress = false

    // PDF 导入确认状态
    private var pdfImportConfirmationDeferred: CompletableDeferred<PdfImportConfirmationChoice>? = null
    /**
     * Grows by one per request, so the cleanup in awaitPdfImportConfirmation clears only the
     * request it published itself.
     */
    private var pdfImportConfirmationSequence = 0L

    /**
     * The request the UI should show as a dialog; null while nothing waits for an answer.
     */
    private val _pendingPdfImportConfirmation = MutableStateFlow<PdfImportConfirmationRequest?>(null)
    val pendingPdfImportConfirmation: StateFlow<PdfImportConfirmationRequest?> =
        _pendingPdfImportConfirmation.asStateFlow()

    /**
     * Held for the whole wait, so a second import's confirmation is only published after the first
     * has been answered or cancelled.
     */
    private val pdfImportConfirmationMutex = Mutex()

    /**
     * Starts true. It is cleared by the collector on each emission, by init's failure path and by
     * loadDocumentAwait's finally block.
     */
    internal val _isLoading = mutableStateOf(true)
    val isLoading: State<Boolean> = _isLoading

    val _isMultiTouch: MutableState<Boolean> = mutableStateOf(false)
    val isMultiTouch: State<Boolean> = _isMultiTouch

    /**
     * Serialises the read-modify-save of anchor metadata so a stroke update and a reset cannot
     * each save from the same stale document.
     */
    private val infiniteAnchorMutex = Mutex()
    /**
     * Makes prepareCollaborationDocument run one call at a time, so two concurrent calls cannot
     * both create a document for the same room.
     */
    private val collaborationDocumentMutex = Mutex()

    /**
     * Last document seen. The collector sets it, and so do imports, collaboration setup and anchor
     * saves, so later reads need not wait for an emission.
     */
    internal var _latestDocument: WhiteboardDocument? = null

    init {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                repository.initializeDocument()
                // This collect keeps running for the life of the ViewModel scope, so every later
                // document emission passes through DocumentCollector, which also clears loading.
                currentDocument.collect(DocumentCollector(this@WhiteboardViewModel, viewModelScope))
            } catch (e: Exception) {
                // Only a failure in initializeDocument or in the collector reaches here; without
                // resetting the flag the screen would stay in the loading state.
                Log.e("WhiteboardViewModel", "初始化异常: ${e.message}", e)
                _isLoading.value = false
            }
        }
    }

    /**
     * Width over height of the current page, or of the screen when there is no page; a 1080 by
     * 1920 page gives 0.5625.
     */
    fun aspectRatio(context: Context): Float {
        val size = currentPageSize(context)
        return size.width / size.height
    }

    /**
     * 连接画布和背景ViewModel
     */
    fun connectCanvasViewModel(canvasViewModel: CanvasViewModel, backgroundViewModel: BackgroundViewModel) {
        // Without this call, flushCanvasBeforeLeavingPage skips saving and the image imports
        // create their own BackgroundViewModel.
        _canvasViewModel = canvasViewModel
        _backgroundViewModel = backgroundViewModel
    }

    /**
     * 有限画布页面在离开页面前必须同步完成原子保存。
     */
    private suspend fun flushCanvasBeforeLeavingPage(context: Context?) {
        // Missing documents and infinite canvases skip the save; only a finite page with both a
        // connected CanvasViewModel and a Context is force-saved.
        val currentDocument = _latestDocument ?: return
        if (currentDocument.metadata.isInfiniteCanvas) return

        val canvasViewModel = _canvasViewModel ?: return
        if (context == null) {
            Log.w(
                "WhiteboardViewModel",
                "离开有限画布页面前缺少 Context，跳过强制保存"
            )
            return
        }
        canvasViewModel.forceSaveCurrentState(context)
    }

    /**
     * 切换到指定页面
     */
    fun switchToPage(pageIndex: Int, context: Context? = null) {
        // Fire-and-forget: a missing document, a bad index and exceptions are only logged, and the
        // caller gets no result.
        viewModelScope.launch {
            try {
                val document = _latestDocument

                if (document == null) {
                    return@launch
                }

                // The valid range is 0 until pages.size; for a 3-page document, both -1 and 3 are
                // rejected here.
                if (pageIndex < 0 || pageIndex >= document.pages.size) {
                    Log.w("WhiteboardViewModel", "切换页面: 索引无效 (pageIndex=${pageIndex}, 页数=${document.pages.size})")
                    return@launch
                }

                Log.d("WhiteboardViewModel", "切换页面: 从${document.currentPageIndex} 到${pageIndex}")

                // Must run before repository.switchToPage so the outgoing page is saved while it
                // is still the current one.
                flushCanvasBeforeLeavingPage(context)

                repository.switchToPage(pageIndex)

            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "切换页面异常: ${e.message}", e)
            }
        }
    }

    /**
     * 页面管理对话框切换页面前调用：先保存当前文档
     */
    suspend fun prepareForPageSwitch(pageIndex: Int) {
        // pageIndex is not read; the method only saves the whole current document.
        repository.saveCurrentDocument()
    }

    /**
     * 切换到指定页面并等待完成（switchToPage 的挂起版本，异常交给调用方）
     */
    suspend fun setCurrentPageIndex(pageIndex: Int, context: Context? = null) {
        // A missing document or an out-of-range index returns silently, without saving or
        // switching.
        val document = _latestDocument ?: return
        if (pageIndex < 0 || pageIndex >= document.pages.size) return
        // The outgoing page is saved before the repository changes the current page.
        flushCanvasBeforeLeavingPage(context)
        repository.switchToPage(pageIndex)
    }

    /**
     * 安全更新当前页面状态
     */
    internal fun safeUpdateCurrentPage(page: WhiteboardPage?) {
        try {
            _currentPage.value = page
            Log.d("WhiteboardViewModel", "安全更新当前页面: ${page?.id}")
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "更新当前页面失败: ${e.message}", e)
        }
    }

    /**
     * 安全更新页面列表状态
     */
    internal fun safeUpdatePages(pages: List<PageItem>) {
        try {
            _pages.value = pages
            Log.d("WhiteboardViewModel", "安全更新页面列表: ${pages.size}页")
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "更新页面列表失败: ${e.message}", e)
            // The catch falls back to an empty list.
            _pages.value = emptyList()
        }
    }

    /**
     * 验证文档状态完整性
     */
    internal fun validateDocumentState(document: WhiteboardDocument): Boolean {
        // True only for a non-empty document whose currentPageIndex lies in 0 until pages.size;
        // the collector checks this before indexing pages.
        return try {
            document.pages.isNotEmpty() &&
            document.currentPageIndex >= 0 &&
            document.currentPageIndex < document.pages.size
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "验证文档状态异常: ${e.message}", e)
            false
        }
    }

    /**
     * 根据文档页面生成页面列表
     */
    internal fun updatePagesList(document: WhiteboardDocument) {
        try {
            if (document.pages.isEmpty()) {
                Log.w("WhiteboardViewModel", "更新页面列表: 文档页面列表为空")
                safeUpdatePages(emptyList())
                return
            }

            // index is the list position, so PageItem indexes run 0, 1, 2 in document order, and
            // every item carries the document's refFileName.
            val pageItems = document.pages.mapIndexed { index, page ->
                PageItem(
                    id = page.id,
                    index = index,
                    pageBackground = page.background,
                    width = page.width,
                    height = page.height,
                    documentId = document.id,
                    refFileName = document.metadata.refFileName
                )
            }

            safeUpdatePages(pageItems)
            Log.d("WhiteboardViewModel", "更新页面列表: 共${document.pages.size}页")
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "更新页面列表异常: ${e.message}", e)
            safeUpdatePages(emptyList())
        }
    }


    /**
     * 将文档元数据映射为UI侧的WhiteboardFile
     */
    private suspend fun mapMetadataToWhiteboardFile(metadata: DocumentMetadata): WhiteboardFile {
        // 文档没有页面时使用默认尺寸的空白页
        val firstPage = repository.getFirstPage(metadata.id)
            ?: WhiteboardPage(FileUtils.generateUUID(), 1080f, 1920f, PageBackground())
        val pageItem = PageItem(
            id = firstPage.id,
            index = 0,  // 不需要页码
            pageBackground = firstPage.background,
            width = firstPage.width,
            height = firstPage.height,
            documentId = metadata.id,
            refFileName = metadata.refFileName
        )

        // modifiedAt epoch milliseconds are converted to local time in the device's default zone;
        // isCurrentFile reflects _latestDocument at the moment of mapping.
        return WhiteboardFile(
            id = metadata.id,
            name = metadata.title,
            lastModified = java.time.LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(metadata.modifiedAt),
                java.time.ZoneId.systemDefault()
            ),
            isCurrentFile = _latestDocument?.id == metadata.id,
            isInfiniteCanvas = metadata.isInfiniteCanvas,
            refFileName = metadata.refFileName,
            page = pageItem
        )
    }

    /**
     * 分页加载文件列表
     */
    private suspend fun loadFilesPage(reset: Boolean) {
        // Overlapping calls return at once. A load-more after a short final page also returns, but
        // a reset always runs when no request is in flight.
        if (filesRequestInProgress) return
        if (!reset && !_hasMoreFiles.value) return

        filesRequestInProgress = true
        _isLoadingMoreFiles.value = true

        try {
            // A reset empties the list before fetching, so the UI shows it empty until the first
            // page arrives.
            if (reset) {
                filesOffset = 0
                _files.value = emptyList()
            }

            // Fetches up to 60 metadata rows starting at filesOffset; each row also needs a
            // getFirstPage call to build its preview.
            val page = repository.getDocumentsPage(60, filesOffset)
            val newFiles = page.map { metadata -> mapMetadataToWhiteboardFile(metadata) }
            _files.value = if (reset) newFiles else _files.value + newFiles
            // Example: offsets go 0, 60, 120; a third page of 45 rows moves the offset to 165 and
            // sets hasMoreFiles to false, since only a full page of 60 suggests more.
            filesOffset += page.size
            _hasMoreFiles.value = page.size >= 60
        } catch (e: Exception) {
            // A failed reset leaves an empty list, while a failed load-more keeps what is already
            // shown; in both cases paging stops until the next reset.
            Log.e("WhiteboardViewModel", "分页加载文件异常: ${e.message}", e)
            if (reset) {
                _files.value = emptyList()
            }
            _hasMoreFiles.value = false
        } finally {
            // Both flags are cleared on every path, so one failure cannot block later loads.
            _isLoadingMoreFiles.value = false
            filesRequestInProgress = false
        }
    }

    /**
     * 刷新文件列表（清空并重新加载最新一页）
     */
    private suspend fun refreshFilesList() {
        loadFilesPage(reset = true)
    }

    fun loadInitialFilesPage() {
        viewModelScope.launch {
            loadFilesPage(reset = true)
        }
    }

    fun loadMoreFiles() {
        viewModelScope.launch {
            loadFilesPage(reset = false)
        }
    }

    /**
     * Reloads from the first page only, like loadInitialFilesPage; it launches a new coroutine and
     * returns before loading finishes.
     */
    fun loadAllFiles() {
        loadInitialFilesPage()
    }

    /**
     * Also clears the in-flight flag, so a request still running no longer blocks new ones, though
     * it can still write its page into _files when it ends.
     */
    fun emptyFiles() {
        _files.value = emptyList()
        _hasMoreFiles.value = false
        _isLoadingMoreFiles.value = false
        filesOffset = 0
        filesRequestInProgress = false
    }

    fun getCurrentPageSize(context: Context): Size {
        return currentPageSize(context)
    }

    // 页面尺寸计算工具
    fun currentPageSize(context: Context): Size {
        // Width and height each fall back to the screen size on their own when there is no current
        // page.
        val size = DisplayUtils.getScreenSize(context)
        val width = currentPage.value?.width ?: size.width
        val height = currentPage.value?.height ?: size.height
        return Size(width.toFloat(), height.toFloat())
    }

    fun addNewPage(context: Context) {
        viewModelScope.launch {
            try {
                // Infinite-canvas documents are left unchanged.
                if (_latestDocument?.metadata?.isInfiniteCanvas == true) return@launch
                flushCanvasBeforeLeavingPage(context)
                // New pages take the screen size, whereas insertPageAfterCurrent copies the
                // current page's size.
                val pageSize = DisplayUtils.getScreenSize(context)
                repository.addNewPage(pageSize.width, pageSize.height)
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "添加新页面异常: ${e.message}", e)
            }
        }
    }


    /**
     * 插入页面
     * 在当前页之后插入新页面
     */
    fun insertPageAfterCurrent(context: Context) {
        viewModelScope.launch {
            try {
                // 无限画布不插入页面
                val doc = _latestDocument
                if (doc?.metadata?.isInfiniteCanvas == true) {
                    return@launch
                }
                
                // 离开当前页前先刷新画布内容
                flushCanvasBeforeLeavingPage(context)
                
                // 获取当前页面大小
                val pageSize = currentPageSize(context)
                
                // Read again after the flush, so the index comes from the newest document seen
                // after the save.
                val currentDoc = _latestDocument ?: return@launch
                val currentIndex = currentDoc.currentPageIndex
                
                repository.insertPageAfterIndex(pageSize.width, pageSize.height, currentIndex)
                
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "插入页面异常: ${e.message}", e)
            }
        }
    }

    fun saveStateBeforeExit() {
        viewModelScope.launch {
            try {
                // Launches and returns at once, so the save may still be running when the caller
                // continues.
                repository.saveCurrentDocument()
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "保存状态异常: ${e.message}", e)
            }
        }
    }
    
    /**
     * 重排页面
     * @param fromIndex 源页面索引
     * @param toIndex 目标页面索引
     */
    fun reorderPages(fromIndex: Int, toIndex: Int) {
        viewModelScope.launch {
            try {
                val currentDoc = _latestDocument ?: return@launch
                
                // Rejects out-of-range indexes and no-op moves before copying the list.
                if (fromIndex !in currentDoc.pages.indices || 
                    toIndex !in currentDoc.pages.indices || 
                    fromIndex == toIndex) {
                    Log.w("WhiteboardViewModel", "重排页面错误: 索引无效 (fromIndex=$fromIndex, toIndex=$toIndex, 页数=${currentDoc.pages.size})")
                    return@launch
                }
                
                Log.d("WhiteboardViewModel", "重排页面: 从$fromIndex 到$toIndex, 总页数: ${currentDoc.pages.size}")
                
                val pages = currentDoc.pages.toMutableList()
                if (fromIndex >= pages.size || toIndex >= pages.size) {
                    Log.w("WhiteboardViewModel", "重排页面时索引已失效")
                    return@launch
                }
                
                // 移除源页面
                val fromPage = pages.removeAt(fromIndex)
                // 插入到目标位置
                val insertPos = toIndex
                // After the removal the list is one shorter, and toIndex is at most the new size,
                // so the page lands exactly at toIndex; for example, [A,B,C,D] moving 0 to 2 gives
                // [B,C,A,D].
                pages.add(insertPos.coerceIn(0, pages.size), fromPage)
                
                // 更新当前页索引
                var newCurrentIndex = currentDoc.currentPageIndex
                // Keeps the same page selected: the moved page carries the selection with it, and
                // pages between the two positions shift by one. With [A,B,C,D], current 1 (B),
                // moving 0 to 2 gives current 0; with current 2 (C), moving 3 to 1 gives [A,D,B,C]
                // and current 3.
                when {
                    fromIndex == currentDoc.currentPageIndex -> newCurrentIndex = insertPos
                    fromIndex < currentDoc.currentPageIndex && insertPos >= currentDoc.currentPageIndex -> 
                        newCurrentIndex = currentDoc.currentPageIndex - 1
                    fromIndex > currentDoc.currentPageIndex && insertPos <= currentDoc.currentPageIndex -> 
                        newCurrentIndex = currentDoc.currentPageIndex + 1
                }
                
                val updatedDoc = currentDoc.copy(
                    pages = pages,
                    currentPageIndex = newCurrentIndex.coerceIn(0, pages.size - 1)
                )
                
                // 保存更新后的文档
                repository.saveDocument(updatedDoc)
                
                Log.d("WhiteboardViewModel", "页面重排完成")
                
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "重排页面异常: ${e.message}", e)
            }
        }
    }
    
    /**
     * 更新背景
     */
    fun updateBackground(
        color: Color? = null,
        filePath: String? = null,
        tileFilePath: String? = null
    ) {
        viewModelScope.launch {
            try {
                val page = _currentPage.value ?: return@launch
                // A new PageBackground replaces the old one entirely: the colour defaults to
                // white, both paths come from the arguments, and the fourth argument is null.
                val updatedPage = page.copy(
                    background = PageBackground(
                        color ?: Color.White,
                        filePath,
                        tileFilePath,
                        null
                    )
                )
                
                // 先保存到存储库，再更新UI状态
                repository.updateCurrentPage(updatedPage)
                safeUpdateCurrentPage(updatedPage)
                
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "更新背景失败", e)
            }
        }
    }

    /**
     * Writes the crop to a new PNG under filesDir/images, then points the matching page's
     * background at it. The commit runs on Main.immediate and is NonCancellable, so once the file
     * exists, cancellation cannot interrupt the repository update. Returns false without writing
     * anything when the target no longer matches.
     */
    suspend fun replaceCroppedBackground(
        context: Context,
        target: BackgroundCropTarget,
        croppedBitmap: Bitmap
    ): Boolean {
        if (!target.matches(repository.currentDocument.value)) return false
        // The UUID suffix gives every crop a fresh name of the form
        // background_resource_image_<pageId>_crop_<uuid>, so an existing image file is not
        // overwritten.
        val imageName = "background_resource_image_${target.pageId}_crop_${UUID.randomUUID()}"
        val imageFile = File(File(context.filesDir, "images"), "$imageName.png")
        // applyCroppedBackground sets imageSaved just before the repository write and stores that
        // write's result in committed; the finally block reads both flags.
        val imageSaved = Ref.BooleanRef()
        val committed = Ref.BooleanRef()
        try {
            withContext(Dispatchers.IO) { writeCroppedBackground(imageFile, croppedBitmap) }
            withContext(Dispatchers.Main.immediate + NonCancellable) {
                applyCroppedBackground(this@WhiteboardViewModel, target, imageSaved, committed, imageName)
            }
            return committed.element
        } finally {
            // 背景未被采用时删除已写入的裁剪图片
            if (!imageSaved.element && !committed.element) {
                // Reached when the PNG write threw or the target stopped matching before the
                // repository call. Once that call has started, the file is kept even if the call
                // returned false. NonCancellable lets the delete finish while the coroutine is
                // being cancelled.
                withContext(Dispatchers.IO + NonCancellable) { deleteCroppedBackground(imageFile) }
            }
        }
    }


    /**
     * 将扫描得到的图片作为背景页导入，返回成功导入的页数
     */
    suspend fun importScannedBackgroundPages(context: Context, imageUris: List<Uri>): Int {
        if (imageUris.isEmpty()) {
            return 0
        }
        return withContext(Dispatchers.IO) {
            try {
                // A BackgroundViewModel is created when none was connected, and
                // initPersistenceManager is called on whichever instance is present.
                if (_backgroundViewModel == null) {
                    _backgroundViewModel = BackgroundViewModel()
                }
                _backgroundViewModel?.initPersistenceManager(context)

                // The repository's live value is preferred over the cached _latestDocument.
                val baseDocument = repository.currentDocument.value ?: _latestDocument
                val isInfiniteCanvas = baseDocument?.metadata?.isInfiniteCanvas == true
                val currentIndex = baseDocument?.currentPageIndex ?: 0
                val screenSize = DisplayUtils.getScreenSize(context)
                val currentPage = baseDocument?.pages?.getOrNull(currentIndex)
                // 无限画布或没有当前页时使用屏幕尺寸
                val pageWidth = if (!isInfiniteCanvas && currentPage != null) currentPage.width else screenSize.width
                val pageHeight = if (!isInfiniteCanvas && currentPage != null) currentPage.height else screenSize.height

                val newPages = mutableListOf<WhiteboardPage>()
                for (uri in imageUris) {
                    // Images that cannot be decoded are skipped, so the returned count can be
                    // smaller than imageUris.size.
                    val bitmap = decodeScannedBitmap(context, uri) ?: continue
                    // compressBitmap is given 2048 by 2048 limits and quality 95.
                    val compressedBitmap = BitmapUtils.compressBitmap(bitmap, 2048, 2048, 95)
                    val pageId = FileUtils.generateUUID()
                    // The background ID is built from the page ID, which ties each saved image to
                    // one page.
                    val backgroundId = "background_resource_image_$pageId"
                    val saved = _backgroundViewModel?.saveBitmapToFile(context, compressedBitmap, backgroundId) ?: false
                    // Pages whose image failed to save are dropped rather than pointing at a
                    // missing file.
                    if (saved) {
                        newPages.add(
                            WhiteboardPage(pageId, pageWidth, pageHeight, PageBackground(Color.White, backgroundId, null))
                        )
                    }
                    if (!compressedBitmap.isRecycled) {
                        compressedBitmap.recycle()
                    }
                }

                if (newPages.isEmpty()) {
                    return@withContext 0
                }

                // For a finite document, the new pages are spliced in after the current page and
                // the first of them becomes current. Example: 5 pages, current 2, three scans are
                // inserted at 3, giving 8 pages with current 3. Otherwise a new finite document,
                // titled with the current time, holds only the scans.
                val document = if (!isInfiniteCanvas && baseDocument != null) {
                    // 插入到当前页之后
                    val insertIndex = (baseDocument.currentPageIndex + 1).coerceIn(0, baseDocument.pages.size)
                    val updatedPages = baseDocument.pages.toMutableList()
                    updatedPages.addAll(insertIndex, newPages)
                    baseDocument.copy(pages = updatedPages, currentPageIndex = insertIndex)
                } else {
                    val documentId = FileUtils.generateUUID()
                    val currentTime = System.currentTimeMillis()
                    val currentDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    val documentName = context.getString(R.string.scanner_document_title, currentDate)
                    WhiteboardDocument(
                        id = documentId,
                        metadata = DocumentMetadata(
                            id = documentId,
                            title = documentName,
                            createdAt = currentTime,
                            modifiedAt = currentTime,
                            isInfiniteCanvas = false
                        ),
                        pages = newPages,
                        currentPageIndex = 0
                    )
                }

                // Save and then load make the document current, and _latestDocument is set
                // directly so callers see it without waiting for the collector.
                repository.saveDocument(document)
                repository.loadDocument(document.id)
                _latestDocument = repository.currentDocument.value ?: document
                refreshFilesList()
                newPages.size
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "导入扫描背景页面失败: ${e.message}", e)
                0
            } finally {
                // 删除扫描产生的临时文件
                for (uri in imageUris) {
                    // Only file-scheme URIs are deleted, and content URIs are left alone; this
                    // runs after success and failure alike.
                    if (uri.scheme == ContentResolver.SCHEME_FILE) {
                        uri.path?.let { File(it).delete() }
                    }
                }
            }
        }
    }

    /**
     * On API 28 and later, ImageDecoder uses a software allocator and a mutable result, so the
     * bitmap is never a hardware one; older versions use BitmapFactory. Any exception gives null.
     */
    private fun decodeScannedBitmap(context: Context, uri: Uri): Bitmap? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = if (uri.scheme == ContentResolver.SCHEME_FILE) {
                    // The return null inside the expression exits the whole function when a file
                    // URI has no path.
                    ImageDecoder.createSource(File(uri.path ?: return null))
                } else {
                    ImageDecoder.createSource(context.contentResolver, uri)
                }
                ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.isMutableRequired = true
                }
            } else if (uri.scheme == ContentResolver.SCHEME_FILE) {
                BitmapFactory.decodeFile(uri.path ?: return null)
            } else {
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
            }
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "解码扫描图片失败: ${e.message}", e)
            null
        }
    }

    /**
     * 删除当前页面
     */
    fun deleteCurrentPage() {
        viewModelScope.launch {
            try {
                // 检查是否可以删除页面
                val currentDocument = _latestDocument
                // A document with one page or none is left alone, so this method never removes the
                // last page.
                if (currentDocument == null || currentDocument.pages.size <= 1) {
                    Log.w("WhiteboardViewModel", "删除当前页面: 无法删除，文档为空或只有一页")
                    return@launch
                }
                
                Log.d("WhiteboardViewModel", "删除当前页面: 当前页面索引${currentDocument.currentPageIndex}, 总页数${currentDocument.pages.size}")
                
                // 调用repository删除页面
                repository.deleteCurrentPage()
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "删除当前页面异常: ${e.message}", e)
            }
        }
    }

    /**
     * 删除页面
     * @param pageIds 要删除的页面ID列表
     */
    fun deletePages(pageIds: List<String>) {
        viewModelScope.launch {
            // deletePagesTask keeps at least one page in the document.
            deletePagesTask(pageIds)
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
                // Errors are only logged, and the caller is not told whether the export succeeded.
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
            // The outgoing finite page is saved before the repository creates and switches to the
            // new document; a blank title becomes a random 6-character one.
            flushCanvasBeforeLeavingPage(context)
            val normalizedTitle = title.trim().ifBlank { generateAutoDocumentTitle() }
            repository.createNewDocument(
                title = normalizedTitle,
                isInfiniteCanvas = isInfiniteCanvas
            )
            // Reloads the first file page so the new document appears in the list.
            refreshFilesList()
            true
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "创建新文档异常: ${e.message}", e)
            false
        }
    }

    fun resolvePdfImportConfirmation(choice: PdfImportConfirmationChoice) {
        // Completes whichever confirmation is waiting. With none pending nothing happens, and a
        // second answer to the same request is ignored because complete only succeeds once.
        pdfImportConfirmationDeferred?.complete(choice)
    }

    /**
     * Shows one confirmation at a time. Under the mutex it looks for an earlier import with the
     * same source key, publishes a request with a fresh ID, and suspends until
     * resolvePdfImportConfirmation answers. The finally block clears the request and the deferred
     * only if they still belong to this call, so cancelling the import also dismisses the dialog.
     */
    private suspend fun awaitPdfImportConfirmation(
        sourceKey: String?
    ): Pair<PdfImportConfirmationChoice, PdfImportSourceMatch?> {
        return pdfImportConfirmationMutex.withLock {
            val match = findPdfImportSourceMatch(sourceKey)
            // Example: after two earlier requests the sequence is 2, so this request gets ID 3.
            val requestId = pdfImportConfirmationSequence + 1
            pdfImportConfirmationSequence = requestId
            val deferred = CompletableDeferred<PdfImportConfirmationChoice>()
            pdfImportConfirmationDeferred = deferred
            _pendingPdfImportConfirmation.value = PdfImportConfirmationRequest(
                requestId = requestId,
                existingImport = match
            )
            try {
                deferred.await() to match
            } finally {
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
        // The key is normalised once and used both for the duplicate lookup and for the stored
        // metadata.
        val sourceKey = normalizedPdfImportMetadataValue(pdfImportSourceKey)
        val (choice, match) = awaitPdfImportConfirmation(sourceKey)
        return when (choice) {
            PdfImportConfirmationChoice.CANCEL -> PdfImportResult.CANCELLED
            PdfImportConfirmationChoice.OPEN_EXISTING -> {
                // Choosing OPEN_EXISTING with no matching document counts as cancelled, not as a
                // failure.
                val documentId = match?.documentId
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

    /**
     * Same confirmation flow as the Uri variant, but copies a local File and accepts an explicit
     * title.
     */
    suspend fun importPdfFileAsNewFiniteDocumentAwait(
        context: Context,
        sourceFile: File,
        title: String? = null,
        knownPageCount: Int? = null,
        pdfImportSourceKey: String? = null,
        pdfImportSourceTitle: String? = null,
        pdfImportSourceUrl: String? = null
    ): PdfImportResult {
        val sourceKey = normalizedPdfImportMetadataValue(pdfImportSourceKey)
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
                val documentId = match?.documentId ?: return PdfImportResult.CANCELLED
                val opened = loadDocumentAwait(documentId)
                if (opened) PdfImportResult.OPENED_EXISTING else PdfImportResult.OPEN_EXISTING_FAILED
            }
            PdfImportConfirmationChoice.CANCEL -> PdfImportResult.CANCELLED
        }
    }

    /**
     * Copies the Uri's PDF into a new document's folder, counts its pages unless knownPageCount is
     * given, and saves a finite document with one screen-sized page per PDF page. Any failure,
     * including a count of zero, deletes the folder named after the new document ID and returns
     * false.
     */
    private suspend fun importPdfAsNewFiniteDocumentWithoutConfirmationAwait(
        context: Context,
        uri: Uri,
        knownPageCount: Int? = null,
        pdfImportSourceKey: String? = null,
        pdfImportSourceTitle: String? = null,
        pdfImportSourceUrl: String? = null
    ): Boolean {
        // The display name feeds both the title and the stored file name. Example: "Notes.v2.pdf"
        // gives the title "Notes.v2"; a null or extension-only name such as ".pdf" falls back to a
        // generated title.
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
                // File(it).name keeps only the last path segment of the display name, and without
                // a usable name the copy is stored as <documentId>.pdf.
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
                // A null stream becomes an IllegalStateException, so the catch below removes the
                // new folder.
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

            // A count from the caller is used as given; the copied file is opened to count pages
            // only when knownPageCount is null.
            val pageCount = knownPageCount ?: withContext(Dispatchers.IO) {
                countPdfPages(pdfFile)
            }
            // A count of zero or less throws, so no document without pages is saved.
            if (pageCount <= 0) {
                error("Imported PDF has no pages")
            }

            val screenSize = DisplayUtils.getScreenSize(context)
            // One page per PDF page, sized to the current screen, with refPageIndex holding the
            // zero-based PDF page index.
            val pages = List(pageCount) { pageIndex ->
                WhiteboardPage(
                    id = FileUtils.generateUUID(),
                    width = screenSize.width,
                    height = screenSize.height,
                    background = PageBackground(
                        color = Color.White,
                        refPageIndex = pageIndex
                    )
                )
            }

            // One timestamp is shared so createdAt and modifiedAt start equal.
            val now = System.currentTimeMillis()
            // Source key, title and URL are each normalised, so blank values are stored as null.
            val metadata = DocumentMetadata(
                id = documentId,
                title = resolvedTitle,
                createdAt = now,
                modifiedAt = now,
                isInfiniteCanvas = false,
                refFileName = storedPdfFileName,
                pdfImportSourceKey = normalizedPdfImportMetadataValue(pdfImportSourceKey),
                pdfImportSourceTitle = normalizedPdfImportMetadataValue(pdfImportSourceTitle),
                pdfImportSourceUrl = normalizedPdfImportMetadataValue(pdfImportSourceUrl)
            )
            val pdfDocument = WhiteboardDocument(
                id = documentId,
                metadata = metadata,
                pages = pages,
                currentPageIndex = 0
            )
            // The document becomes current only after it has been stored; the file list is
            // refreshed afterwards.
            repository.saveDocument(pdfDocument)
            repository.loadDocument(documentId)
            _latestDocument = repository.currentDocument.value ?: pdfDocument
            refreshFilesList()
            true
        } catch (e: Exception) {
            Log.e(TAG, "导入 PDF 异常: ${e.message}", e)
            // Cleanup removes the folder named by the document ID under FileUtils.getAppFilesDir,
            // recursively.
            FileUtils.getAppFilesDir(context).resolve(documentId).deleteRecursively()
            false
        }
    }

    /**
     * Returns the first stored document whose normalised import key equals the normalised input; a
     * null or blank key, no match, or a lookup error all give null. Every document's metadata is
     * loaded for the comparison.
     */
    suspend fun findPdfImportSourceMatch(sourceKey: String?): PdfImportSourceMatch? {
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
            Log.e("WhiteboardViewModel", "查询 PDF 来源重复异常: ${e.message}", e)
            null
        }
    }

    /**
     * File-based twin of the Uri import. The copy keeps the source file's name and overwrites any
     * same-named file in the new folder, and pages are counted with PdfRenderer directly.
     */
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
        // The title is taken from the explicit title, then from the file name without its last
        // extension, then generated; "report.final.pdf" with no title gives "report.final".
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
            val pageCount = knownPageCount ?: withContext(Dispatchers.IO) {
                // use closes the descriptor and the finally block closes the renderer, even when
                // reading pageCount throws.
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
            // Pages take the screen size, not the PDF page size; refPageIndex is 0-based and
            // matches the page order.
            repeat(pageCount) { pageIndex ->
                pages.add(
                    WhiteboardPage(
                        id = FileUtils.generateUUID(),
                        width = screenSize.width,
                        height = screenSize.height,
                        background = PageBackground(
                            color = Color.White,
                            refPageIndex = pageIndex
                        )
                    )
                )
            }
            val currentTimeMillis = System.currentTimeMillis()
            val metadata = DocumentMetadata(
                id = documentId,
                title = effectiveTitle,
                createdAt = currentTimeMillis,
                modifiedAt = currentTimeMillis,
                isInfiniteCanvas = false,
                refFileName = storedSourcePdfFileName,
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
            _latestDocument = repository.currentDocument.value ?: document
            refreshFilesList()
            true
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "导入远程 PDF 异常: ${e.message}", e)
            val dir = FileUtils.getAppFilesDir(context)
            File(dir, documentId).deleteRecursively()
            false
        }
    }

    /**
     * 自动文档命名：6位 A-Z + 数字混合，尽量避免与现有名称重复
     */
    private fun generateAutoDocumentTitle(): String {
        // Draws from 36 characters, A–Z and 0–9, which allows 36^6, about 2.18 billion, distinct
        // titles.
        val charset = ('A'..'Z') + ('0'..'9')
        // Names to avoid are the loaded file-list entries plus the open document's title, compared
        // after trimming; files on pages not yet loaded are not checked.
        val existingNames = _files.value.map { it.name.trim() }.toMutableSet()
        _latestDocument?.metadata?.title?.let { existingNames.add(it.trim()) }
        // Makes up to 8 random tries; if all of them collide, a ninth candidate is returned
        // without checking.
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

    /**
     * 准备协同文档
     *
     * @param roomId 房间ID（用于生成文档标签），如果为空则复用当前无限画布或创建新的协同文档
     * @return 文档实例，失败返回null
     */
    suspend fun prepareCollaborationDocument(roomId: String?): WhiteboardDocument? {
        try {
            collaborationDocumentMutex.withLock {
                // Room IDs are trimmed and lowercased, so " AbCd " and "abcd" map to the same tag
                // collab_room:abcd; a blank ID counts as no room.
                val targetRoomId = roomId?.trim()?.takeIf { it.isNotEmpty() }?.lowercase()
                val roomTag = targetRoomId?.let { buildCollaborationRoomTag(it) }

                val activeDocument = currentDocument.value ?: _latestDocument

                // Without a room, any open infinite canvas is reused, whether or not it carries a
                // room tag.
                if (targetRoomId == null) {
                    // 先检查当前文档是否是无限画布
                    val activeMetadata = activeDocument?.metadata

                    if (activeDocument != null && activeMetadata?.isInfiniteCanvas == true) {
                        // 当前文档是无限画布，直接使用
                        return activeDocument
                    }

                    // 当前文档不是无限画布，创建新的协同文档
                    val createdDocument = createCollaborationDocument(null)
                    refreshFilesList()
                    return createdDocument
                }

                // The open document is reused when it is an infinite canvas already tagged for
                // this room, so nothing is reloaded.
                if (
                    activeDocument != null &&
                    activeDocument.metadata.isInfiniteCanvas &&
                    hasCollaborationRoomTag(activeDocument.metadata, targetRoomId)
                ) {
                    return activeDocument
                }

                if (roomTag == null) {
                    return null
                }

                // Stored metadata is scanned page by page for an infinite canvas carrying the room
                // tag, and the first hit is loaded and becomes current.
                val manifestMatch = findInfiniteCollaborationDocumentByTag(roomTag)
                if (manifestMatch != null) {
                    // 精确命中：加载已有的协同文档
                    repository.loadDocument(manifestMatch.id)
                    // If loading yields no document, control falls through and a fresh document is
                    // created.
                    val loadedDocument = repository.currentDocument.value ?: _latestDocument
                    if (loadedDocument != null) {
                        _latestDocument = loadedDocument
                        return loadedDocument
                    }
                }

                // 未找到可用文档，创建新文档
                val createdDocument = createCollaborationDocument(targetRoomId)
                refreshFilesList()
                return createdDocument
            }
        } catch (e: Exception) {
            Log.e(TAG, "准备协同文档失败: ${e.message}", e)
            return null
        }
    }

    /**
     * 创建协同文档
     * @param roomId 房间ID，如果为空则为本地房间
     */
    private suspend fun createCollaborationDocument(roomId: String?): WhiteboardDocument? {
        // The title uses the first four characters of the room ID in upper case, so room "abcd12"
        // gives "Collab ABCD"; without a room, a random 6-character suffix is used.
        val documentName = if (roomId != null && roomId.isNotBlank()) {
            val roomLabel = roomId.take(4).uppercase()
            "Collab $roomLabel"
        } else {
            "Collab ${generateAutoDocumentTitle()}"
        }

        // 创建新的协同文档
        repository.createNewDocument(
            title = documentName,
            isInfiniteCanvas = true  // 协同文档始终使用无限画布
        )

        // The new document is read back from the repository's current value after
        // createNewDocument; if none is available, the method returns null.
        val createdDocument = repository.currentDocument.value ?: _latestDocument ?: return null

        // 如果有roomId，将其添加到文档标签中
        if (roomId != null && roomId.isNotBlank()) {
            val roomTag = buildCollaborationRoomTag(roomId)
            // Any earlier collab_room: tags are dropped before the new one is added, so the saved
            // document carries exactly one room tag.
            val updatedMetadata = createdDocument.metadata.copy(
                tags = createdDocument.metadata.tags
                    .filterNot { it.startsWith(COLLABORATION_ROOM_TAG_PREFIX, ignoreCase = true) }
                    .toMutableList()
                    .apply { add(roomTag) }
            )
            val taggedDocument = createdDocument.copy(metadata = updatedMetadata)
            repository.saveDocument(taggedDocument)

            // 更新 _latestDocument 为带标签的版本
            _latestDocument = taggedDocument
            return taggedDocument
        } else {
            _latestDocument = createdDocument
            return createdDocument
        }
    }

    /**
     * 根据房间标签查找无限画布文档
     */
    private suspend fun findInfiniteCollaborationDocumentByTag(
        roomTag: String
    ): cn.ralbelio.whiteboard.data.model.DocumentMetadata? {
        // Pages through all metadata 60 rows at a time. Example: with 130 documents it reads
        // offsets 0, 60 and 120, and stops after the third page because 10 is less than 60.
        var offset = 0

        while (true) {
            val page = repository.getDocumentsPage(
                limit = FILE_LIST_PAGE_SIZE,
                offset = offset
            )
            if (page.isEmpty()) {
                return null
            }

            page.firstOrNull { metadata ->
                metadata.isInfiniteCanvas &&
                        metadata.tags.any { tag -> tag.equals(roomTag, ignoreCase = true) }
            }?.let { return it }

            if (page.size < FILE_LIST_PAGE_SIZE) {
                return null
            }

            offset += page.size
        }
    }

    /**
     * Lowercases again so callers may pass any case; "ROOM1" becomes collab_room:room1.
     */
    private fun buildCollaborationRoomTag(roomId: String): String {
        return "$COLLABORATION_ROOM_TAG_PREFIX${roomId.lowercase()}"
    }

    private fun hasCollaborationRoomTag(metadata: DocumentMetadata, roomId: String): Boolean {
        val expectedTag = buildCollaborationRoomTag(roomId)
        return metadata.tags.any { tag -> tag.equals(expectedTag, ignoreCase = true) }
    }

    fun addBookmark(name: String, scale: Float, offset: androidx.compose.ui.geometry.Offset) {
        viewModelScope.launch {
            try {
                val document = _latestDocument ?: return@launch
                // Finite documents get no bookmarks.
                if (!document.metadata.isInfiniteCanvas) return@launch
                
                val currentBookmarks = document.metadata.bookmarks ?: emptyList()
                // A blank name becomes "Bookmark N", where N is the existing count plus one, so
                // with two bookmarks stored the new one is "Bookmark 3".
                val newName = if (name.isBlank()) "Bookmark ${currentBookmarks.size + 1}" else name.trim()
                // Scale is clamped to 0.1–4, so a scale of 10 is stored as 4.
                val newBookmark = CanvasBookmark(
                    name = newName,
                    scale = scale.coerceIn(0.1f, 4f),
                    offsetX = offset.x,
                    offsetY = offset.y
                )
                val updatedMetadata = document.metadata.copy(
                    bookmarks = currentBookmarks + newBookmark,
                    modifiedAt = System.currentTimeMillis()
                )
                val updatedDocument = document.copy(metadata = updatedMetadata)
                // Only the repository is updated; _latestDocument is not set here.
                repository.saveDocument(updatedDocument)
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "添加书签失败: ${e.message}", e)
            }
        }
    }

    fun deleteBookmark(bookmarkId: String) {
        viewModelScope.launch {
            try {
                val document = _latestDocument ?: return@launch
                if (!document.metadata.isInfiniteCanvas) return@launch
                
                val currentBookmarks = document.metadata.bookmarks ?: emptyList()
                // An unknown ID leaves the list unchanged, but the document is still saved with a
                // new modifiedAt.
                val updatedBookmarks = currentBookmarks.filter { it.id != bookmarkId }
                val updatedMetadata = document.metadata.copy(
                    bookmarks = updatedBookmarks,
                    modifiedAt = System.currentTimeMillis()
                )
                val updatedDocument = document.copy(metadata = updatedMetadata)
                repository.saveDocument(updatedDocument)
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "删除书签失败: ${e.message}", e)
            }
        }
    }

    /**
     * 将书签移到当前视图（缩放和偏移），名称不变
     */
    fun renameBookmark(bookmarkId: String, currentScale: Float, currentOffset: Offset) {
        // Returns without saving when no bookmark has that ID; otherwise the clamped scale and the
        // offset replace the stored view, while the ID and name are kept.
        val bookmark = _latestDocument?.metadata?.bookmarks?.firstOrNull { it.id == bookmarkId } ?: return
        saveBookmark(
            bookmark.copy(
                scale = currentScale.coerceIn(0.1f, 4f),
                offsetX = currentOffset.x,
                offsetY = currentOffset.y
            )
        )
    }

    /**
     * 保存书签：同 id 的书签被替换，否则追加
     */
    fun saveBookmark(bookmark: CanvasBookmark) {
        // Unlike addBookmark and deleteBookmark, this method does not check isInfiniteCanvas.
        viewModelScope.launch {
            try {
                val document = _latestDocument ?: return@launch
                val currentBookmarks = document.metadata.bookmarks ?: emptyList()
                // A replacement keeps the bookmark's list position, while a new ID is appended at
                // the end.
                val updatedBookmarks = if (currentBookmarks.any { it.id == bookmark.id }) {
                    currentBookmarks.map { if (it.id == bookmark.id) bookmark else it }
                } else {
                    currentBookmarks + bookmark
                }
                val updatedMetadata = document.metadata.copy(
                    bookmarks = updatedBookmarks,
                    modifiedAt = System.currentTimeMillis()
                )
                repository.saveDocument(document.copy(metadata = updatedMetadata))
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "保存书签失败: ${e.message}", e)
            }
        }
    }

    /**
     * 根据世界坐标边界更新无限画布定位锚点
     * 保持最近若干条笔迹锚点，并随机锁定一个
     */
    suspend fun updateInfiniteAnchorsWithBounds(bounds: RectF, focusPoint: Offset?) {
        try {
            // Bounds containing NaN or infinity, or with zero area, are dropped before the lock is
            // taken.
            val normalizedBounds = normalizeBounds(bounds) ?: return

            infiniteAnchorMutex.withLock {
                // The document is read inside the lock, preferring the repository's live value,
                // and finite documents are ignored.
                val document = currentDocument.value ?: _latestDocument ?: return
                if (!document.metadata.isInfiniteCanvas) return

                val metadata = document.metadata
                val now = System.currentTimeMillis()

                // A missing or non-finite focus point falls back to the centre of the bounds;
                // bounds from (0,0) to (100,50) give (50,25).
                val focusX = focusPoint?.x?.takeIf { it.isFinite() }
                    ?: ((normalizedBounds.left + normalizedBounds.right) / 2f)
                val focusY = focusPoint?.y?.takeIf { it.isFinite() }
                    ?: ((normalizedBounds.top + normalizedBounds.bottom) / 2f)

                val newAnchor = InfiniteCanvasAnchor(
                    worldX = focusX,
                    worldY = focusY,
                    updatedAt = now
                )

                // The stored content bounds grow to cover the new stroke: existing (0,0,100,100)
                // merged with (50,-20,150,80) gives (0,-20,150,100).
                val mergedBounds = metadata.infiniteContentBounds?.let { existing ->
                    InfiniteCanvasBounds(
                        left = min(existing.left, normalizedBounds.left),
                        top = min(existing.top, normalizedBounds.top),
                        right = max(existing.right, normalizedBounds.right),
                        bottom = max(existing.bottom, normalizedBounds.bottom)
                    )
                } ?: normalizedBounds

                // Appends the new anchor, drops non-finite ones and keeps the newest 100, so the
                // stored list never exceeds 100 entries.
                val updatedRecentAnchors = (metadata.infiniteRecentStrokeAnchors ?: emptyList())
                    .plus(newAnchor)
                    .filter { it.worldX.isFinite() && it.worldY.isFinite() }
                    .takeLast(100)

                // likelyContentAnchor is a uniformly random pick from the recent anchors,
                // restamped with the current time.
                val candidateAnchor = if (updatedRecentAnchors.isNotEmpty()) {
                    updatedRecentAnchors[Random.nextInt(updatedRecentAnchors.size)]
                } else {
                    newAnchor
                }

                val randomLockedAnchor = InfiniteCanvasAnchor(
                    worldX = candidateAnchor.worldX,
                    worldY = candidateAnchor.worldY,
                    updatedAt = now
                )

                // firstStrokeAnchor is set once and then kept, while lastStrokeAnchor always
                // becomes the new anchor.
                val updatedMetadata = metadata.copy(
                    firstStrokeAnchor = metadata.firstStrokeAnchor ?: newAnchor,
                    lastStrokeAnchor = newAnchor,
                    infiniteContentBounds = mergedBounds,
                    infiniteRecentStrokeAnchors = updatedRecentAnchors,
                    likelyContentAnchor = randomLockedAnchor
                )

                // The save is skipped when nothing changed; it runs on IO, and _latestDocument is
                // updated only after it returns.
                if (updatedMetadata != metadata) {
                    val updatedDocument = document.copy(metadata = updatedMetadata)
                    withContext(Dispatchers.IO) {
                        repository.saveDocument(updatedDocument)
                    }
                    _latestDocument = updatedDocument
                }
            }
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "更新无限画布定位锚点失败: ${e.message}", e)
        }
    }

    /**
     * Clears every stored anchor and the content bounds of an infinite canvas, under the same
     * mutex as updates, and skips the save when nothing is set.
     */
    suspend fun resetInfiniteAnchors() {
        try {
            infiniteAnchorMutex.withLock {
                val latest = currentDocument.value ?: _latestDocument

                if (latest == null) return

                val meta = latest.metadata

                if (!meta.isInfiniteCanvas) return

                val hasAnyAnchor =
                    meta.firstStrokeAnchor != null ||
                            meta.likelyContentAnchor != null ||
                            meta.lastStrokeAnchor != null ||
                            meta.infiniteContentBounds != null ||
                            !meta.infiniteRecentStrokeAnchors.isNullOrEmpty()

                if (!hasAnyAnchor) return

                val snapshot = latest.copy(
                    metadata = meta.copy(
                        firstStrokeAnchor = null,
                        likelyContentAnchor = null,
                        lastStrokeAnchor = null,
                        infiniteContentBounds = null,
                        infiniteRecentStrokeAnchors = null
                    )
                )

                withContext(Dispatchers.IO) {
                    repository.saveDocument(snapshot)
                }

                _latestDocument = snapshot
            }
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "重置无限画布定位锚点失败: ${e.message}", e)
        }
    }

    // 坐标含非有限值或面积为零时返回 null
    private fun normalizeBounds(bounds: RectF): InfiniteCanvasBounds? {
        val values = floatArrayOf(
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.bottom
        )
        if (values.any { it.isInfinite() || it.isNaN() }) return null

        // Edges are reordered so a flipped RectF still works: (10,5,2,8) becomes left 2, top 5,
        // right 10, bottom 8.
        val left = minOf(bounds.left, bounds.right)
        val top = minOf(bounds.top, bounds.bottom)
        val right = maxOf(bounds.left, bounds.right)
        val bottom = maxOf(bounds.top, bounds.bottom)
        if (right - left <= 0f || bottom - top <= 0f) return null
        return InfiniteCanvasBounds(
            left = left,
            top = top,
            right = right,
            bottom = bottom
        )
    }

    fun renameDocument(id: String, newTitle: String) {
        viewModelScope.launch {
            try {
                // The list reload runs only after a successful rename, and a failure is just
                // logged.
                repository.renameDocument(id, newTitle)

                // 重命名后刷新文件列表
                loadAllFiles()
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "重命名文档失败", e)
            }
        }
    }

    fun deleteFiles(fileIds: List<String>) {
        viewModelScope.launch {
            // Documents are deleted in list order, and the file list is reloaded afterwards.
            fileIds.forEach { repository.deleteDocument(it) }
            loadAllFiles()
        }
    }

    fun loadDocument(id: String, context: Context? = null) {
        viewModelScope.launch {
            loadDocumentAwait(id, context = context)
        }
    }

    /**
     * Raises the loading flag, saves the outgoing finite page, then loads. It returns true once
     * repository.loadDocument returns; any failure triggers the fallback below and returns false,
     * and loading is cleared either way.
     */
    suspend fun loadDocumentAwait(id: String, context: Context? = null): Boolean {
        _isLoading.value = true

        return try {
            Log.d("WhiteboardViewModel", "开始加载文档: $id")
            flushCanvasBeforeLeavingPage(context)
            repository.loadDocument(id)
            Log.d("WhiteboardViewModel", "文档加载完成: $id")
            true
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "加载文档异常: $id - ${e.message}", e)
            // 加载失败时，创建一份新的无限画布文档。
            createNewDocumentAwait("", isInfiniteCanvas = true, context = context)
            false
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Marks only the entry whose ID equals currentId as current, without reloading the list.
     */
    private fun updateCurrentFileInFilesList(currentId: String) {
        try {
            _files.value = _files.value.map { file ->
                file.copy(isCurrentFile = file.id == currentId)
            }
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "更新当前文件标记异常: ${e.message}", e)
        }
    }

    fun importOldImagesAsNewDocument(context: Context) {
        // Work runs on IO, while toasts switch to Main because Toast must be shown from a Looper
        // thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val oldVersionImages = getOldVersionImages(context)
                if (oldVersionImages.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        showNoOldWhiteboardFilesToast(context)
                    }
                    return@launch
                }

                // 生成新文档ID和标题
                val documentId = UUID.randomUUID().toString()
                val title = context.getString(R.string.imported_old_whiteboard_title, LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))

                val pages = mutableListOf<WhiteboardPage>()

                // 确保BackgroundViewModel已初始化
                if (_backgroundViewModel == null) {
                    _backgroundViewModel = BackgroundViewModel()
                    _backgroundViewModel?.initPersistenceManager(context)
                }

                for (imageFile in oldVersionImages) {
                    val pageId = UUID.randomUUID().toString()

                    // 1. 获取图片尺寸
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(imageFile.absolutePath, options)
                    val originalWidth = options.outWidth.toFloat()
                    val originalHeight = options.outHeight.toFloat()

                    // 2. 加载Bitmap
                    val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                    if (bitmap != null) {
                        // 3. 保存为标准格式 (PNG)
                        val newImagePath = "background_resource_image_${pageId}.png"
                        val success = _backgroundViewModel?.saveBitmapToFile(context, bitmap, newImagePath) ?: false

                        if (success) {
                            // 4. 创建页面对象
                            pages.add(
                                WhiteboardPage(
                                    id = pageId,
                                    width = originalWidth,
                                    height = originalHeight,
                                    background = PageBackground(
                                        Color.White,
                                        newImagePath,
                                        null
                                    )
                                )
                            )
                        } else {
                            Log.e(DEBUG_TAG, "保存背景图片失败: $newImagePath")
                        }
                        // The bitmap is recycled whether or not the save worked.
                        bitmap.recycle()
                    }
                }

                // No page was produced when every image failed to decode or save, and in that case
                // the old files are kept.
                if (pages.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        showImportOldWhiteboardFailedToast(context)
                    }
                    return@launch
                }

                // 5. 创建并保存新文档
                val metadata = DocumentMetadata(
                    id = documentId,
                    title = title,
                    createdAt = System.currentTimeMillis(),
                    modifiedAt = System.currentTimeMillis()
                )
                // Positional arguments: ID, metadata, pages, and currentPageIndex 0.
                val newDocument = WhiteboardDocument(
                    documentId,
                    metadata,
                    pages,
                    0
                )

                repository.saveDocument(newDocument)

                // 6. 加载新文档并刷新列表
                repository.loadDocument(documentId)
                loadAllFiles()

                // 7. 清理旧文件
                var deletedCount = 0
                // Old files are deleted only after the new document has been saved and loaded, so
                // an earlier failure leaves them in place; deletedCount can be lower than the
                // number of files found.
                for (imageFile in oldVersionImages) {
                    if (imageFile.delete()) {
                        deletedCount++
                    }
                }

                // 8. 通知用户
                withContext(Dispatchers.Main) {
                    showImportSuccessToast(context, pages, deletedCount)
                }

            } catch (e: Exception) {
                // The catch covers the whole import.
                Log.e(DEBUG_TAG, "导入旧版图片异常: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    showImportOldWhiteboardErrorToast(context, e)
                }
            }
        }
    }

    /**
     * Returns top-level files in filesDir whose names start with "result_"; a null listing or an
     * exception gives an empty list.
     */
    fun getOldVersionImages(context: Context): List<File> {
        return try {
            context.filesDir.listFiles { file ->
                file.isFile && file.name.startsWith("result_")
            }?.toList() ?: emptyList()
        } catch (e: Exception) {
            Log.e(DEBUG_TAG, "获取旧版图片异常: ${e.message}", e)
            emptyList()
        }
    }

    fun saveCurrentCanvasState() {}
}

/**
 * 文档流收集器
 * 
 * 用于监听文档流的变化，并在文档变化时安全地更新UI状态
 */
private class DocumentCollector(
    private val model: WhiteboardViewModel,
    private val scope: CoroutineScope
) : kotlinx.coroutines.flow.FlowCollector<WhiteboardDocument?> {
    /**
     * Runs once per emission, in order. _latestDocument is set first so other methods see the new
     * document even if a UI update fails. The current page is indexed only after
     * validateDocumentState passes, and loading is cleared with or without an error.
     */
    override suspend fun emit(document: WhiteboardDocument?) {
        try {
            // 文档状态更新到ViewModel
            model._latestDocument = document
            
            // 安全地更新状态
            if (document != null) {
                Log.d("WhiteboardViewModel", "文档更新: ${document.id}, 页数: ${document.pages.size}, 当前页面: ${document.currentPageIndex}")
                
                if (model.validateDocumentState(document)) {
                    model.safeUpdateCurrentPage(document.pages[document.currentPageIndex])
                } else {
                    Log.w("WhiteboardViewModel", "文档状态异常: 页数=${document.pages.size}, 当前索引=${document.currentPageIndex}")
                    model.safeUpdateCurrentPage(null)
                }
                
                // 更新页面列表
                model.updatePagesList(document)
            } else {
                Log.w("WhiteboardViewModel", "文档为空")
                model.safeUpdateCurrentPage(null)
                model.safeUpdatePages(emptyList())
            }
            
            model._isLoading.value = false
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "处理文档更新异常: ${e.message}", e)
            model._isLoading.value = false
        }
    }
}

/**
 * 批量删除文件任务
 */
private suspend fun WhiteboardViewModel.deleteFilesTask(fileIds: List<String>) {
    // An empty list returns without touching the repository.
    if (fileIds.isEmpty()) return
    try {
        repository.deleteDocuments(fileIds)
        loadAllFiles()
    } catch (e: Exception) {
        Log.e("WhiteboardViewModel", "批量删除文件失败", e)
    }
}

/**
 * 删除页面任务
 *
 * @param pageIds 要删除的页面ID列表
 */
private suspend fun WhiteboardViewModel.deletePagesTask(pageIds: List<String>) {
    try {
        if (pageIds.isEmpty()) { Log.w("WhiteboardViewModel", "删除页面: 页面ID列表为空"); return }
        val currentDoc = _latestDocument
        if (currentDoc == null) {
            return
        }
        
        Log.d("WhiteboardViewModel", "删除页面: 要删除${pageIds.size}个页面，当前总页数${currentDoc.pages.size}")
        
        // Subtracts the list length, not the number of matching pages. Example: 3 pages with all 3
        // IDs selected leaves 0, so the first page's ID is removed from the selection and two
        // pages are deleted.
        val remainingPages = currentDoc.pages.size - pageIds.size
        
        if (remainingPages < 1) {
            Log.w("WhiteboardViewModel", "删除页面: 删除后页面数量将小于1，调整删除策略")
            
            // 保留至少一页，删除其他页面
            val pagesToActuallyDelete = pageIds.toMutableList()
            // The first page is the one that is kept.
            if (currentDoc.pages.isNotEmpty() && pagesToActuallyDelete.contains(currentDoc.pages[0].id)) {
                pagesToActuallyDelete.remove(currentDoc.pages[0].id) // 保留第一页
            }
            
            if (pagesToActuallyDelete.isEmpty()) {
                Log.w("WhiteboardViewModel", "删除页面: 没有可删除的页面")
                return
            }
            
            Log.d("WhiteboardViewModel", "删除页面: 实际删除${pagesToActuallyDelete.size}个页面")
            repository.deletePages(pagesToActuallyDelete)
        } else {
            // 删除所有指定页面
            Log.d("WhiteboardViewModel", "删除页面: 正常删除${pageIds.size}个页面")
            repository.deletePages(pageIds)
        }
    } catch (e: Exception) {
        Log.e("WhiteboardViewModel", "删除页面异常: ${e.message}", e)
    }
}

/**
 * 计算PDF页数
 *
 * @param pdfFile PDF文件
 * @return PDF页数
 */
private suspend fun WhiteboardViewModel.countPdfPages(pdfFile: File): Int {
    // Delegates to PdfResourceManager.getPdfPageCount for the copied file.
    return PdfResourceManager.getPdfPageCount(pdfFile)
}

/**
 * 显示没有找到旧版白板文件的提示
 *
 * @param context 应用上下文
 * @return 无返回值
 */
private fun WhiteboardViewModel.showNoOldWhiteboardFilesToast(context: Context) {
    Toast.makeText(context, context.getString(R.string.no_old_whiteboard_files_found), Toast.LENGTH_SHORT).show()
}

/**
 * 显示导入旧版白板文件失败
 *
 * @param context 应用上下文
 * @return 无返回值
 */
private fun WhiteboardViewModel.showImportOldWhiteboardFailedToast(context: Context) {
    Toast.makeText(context, context.getString(R.string.import_old_whiteboard_failed), Toast.LENGTH_SHORT).show()
}

/**
 * 显示导入成功提示
 *
 * @param context 应用上下文
 * @param pages 页面列表
 * @param deletedCount 已删除的数量
 * @return 无返回值
 */
private fun WhiteboardViewModel.showImportSuccessToast(context: Context, pages: List<WhiteboardPage>, deletedCount: Int) {
    // 使用字符串资源，支持国际化
    var message = context.getString(R.string.import_success_message, pages.size, deletedCount)
    // Uses LENGTH_LONG, while the other import toasts use LENGTH_SHORT.
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

/**
 * 显示导入旧版白板文件错误
 *
 * @param context 应用上下文
 * @param e 异常对象
 * @return 无返回值
 */
private fun WhiteboardViewModel.showImportOldWhiteboardErrorToast(context: Context, e: Exception) {
    // A null exception message is shown as an empty string.
    Toast.makeText(context, context.getString(R.string.import_old_whiteboard_error, e.message ?: ""), Toast.LENGTH_SHORT).show()
}
