package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.dialogs.WhiteboardFile
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Turns the repository's current document into Compose state for the current page and the page
 * list. The canvas and background ViewModels stay null until connectCanvasViewModel is called, and
 * every use of them tolerates that.
 */
class WhiteboardViewModel @Inject constructor(
    private val repository: WhiteboardRepository
) : ViewModel() {

    companion object {
        /**
         * With 36 symbols and a length of 6, there are 36^6 = 2,176,782,336 possible auto titles.
         */
        private const val AUTO_TITLE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

        private const val AUTO_TITLE_LENGTH = 6

        /** 协作房间标签前缀 */
        private const val COLLAB_ROOM_TAG_PREFIX = "collab_room:"

        private const val COLLAB_TITLE_PREFIX = "Collab"

        /** 文件列表分页大小 */
        private const val FILES_PAGE_SIZE = 60

        private const val MAX_RECENT_STROKE_ANCHORS = 100
    }

    // 关联ViewModel
    private var _canvasViewModel: CanvasViewModel? = null
    private var _backgroundViewModel: BackgroundViewModel? = null

    // 状态管理
    val currentDocument: StateFlow<WhiteboardDocument?> = repository.currentDocument

    private val _currentPage = mutableStateOf<WhiteboardPage?>(null)
    val currentPage: State<WhiteboardPage?> = _currentPage

    private val _pages = mutableStateOf<List<PageItem>>(emptyList())
    val pages: State<List<PageItem>> = _pages

    // 文件列表，支持分页加载更多
    private val _files = MutableStateFlow<List<WhiteboardFile>>(emptyList())
    val files: StateFlow<List<WhiteboardFile>> = _files.asStateFlow()

    // 是否还有更多文件
    private val _hasMoreFiles = MutableStateFlow(false)
    val hasMoreFiles: StateFlow<Boolean> = _hasMoreFiles.asStateFlow()

    // 是否正在加载更多文件
    private val _isLoadingMoreFiles = MutableStateFlow(false)
    val isLoadingMoreFiles: StateFlow<Boolean> = _isLoadingMoreFiles.asStateFlow()

    // 分页偏移量和请求进行中标记（不受 Compose 重组影响）
    private var filesOffset = 0
    private var filesRequestInProgress = false

    // PDF 导入确认状态
    private var pdfImportConfirmationDeferred: CompletableDeferred<PdfImportConfirmationChoice>? = null
    private var pdfImportConfirmationSequence = 0L

    private val _pendingPdfImportConfirmation = MutableStateFlow<PdfImportConfirmationRequest?>(null)
    val pendingPdfImportConfirmation: StateFlow<PdfImportConfirmationRequest?> =
        _pendingPdfImportConfirmation.asStateFlow()

    private val pdfImportConfirmationMutex = Mutex()

    private val _isLoading = mutableStateOf(true)
    val isLoading: State<Boolean> = _isLoading

    val _isMultiTouch: MutableState<Boolean> = mutableStateOf(false)
    val isMultiTouch: State<Boolean> = _isMultiTouch

    private val infiniteAnchorMutex = Mutex()
    private val collaborationDocumentMutex = Mutex()

    private var _latestDocument: WhiteboardDocument? = null

    init {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                repository.initializeDocument()
                // This collect keeps running for the life of the ViewModel scope, so every later
                // document emission passes through here. Loading is cleared on every branch,
                // including null and invalid documents.
                currentDocument.collect { doc ->
                    if (doc == null) {
                        Log.d("WhiteboardViewModel", "文档为空，进入空状态")
                        // Only takes effect if connectCanvasViewModel has already run; an emission
                        // that arrives before that leaves an image toolbar background in place.
                        _backgroundViewModel?.let { bgViewModel ->
                            if (bgViewModel.toolbarBackground.value.type.name.startsWith("IMAGE")) {
                                bgViewModel.setToolbarBackground(cn.ralbelio.whiteboard.data.model.PageBackground())
                                Log.d("WhiteboardViewModel", "清除图片背景设置")
                            }
                        }
                        safeUpdateCurrentPage(null)
                        safeUpdatePages(emptyList())
                        _isLoading.value = false
                        return@collect
                    }

                    if (validateDocumentState(doc) && doc.pages.isNotEmpty()) {
                        // getOrNull is a second guard: the validation above already keeps
                        // currentPageIndex inside 0 until pages.size.
                        safeUpdateCurrentPage(doc.pages.getOrNull(doc.currentPageIndex))
                        updatePagesList(doc)
                        _isLoading.value = false
                    } else {
                        Log.w("WhiteboardViewModel", "文档状态无效或页面为空: pages=${doc.pages.size}, currentPageIndex=${doc.currentPageIndex}")
                        safeUpdateCurrentPage(null)
                        safeUpdatePages(emptyList())
                        _isLoading.value = false
                    }
                }
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "初始化异常: ${e.message}", e)
                _isLoading.value = false
            }
        }
    }

    fun aspectRatio(context: Context): Float {
        val size = currentPageSize(context)
        // For example, a 1600 by 900 page gives about 1.78.
        return size.width / size.height
    }

    /**
     * 连接画布和背景ViewModel
     */
    fun connectCanvasViewModel(canvasViewModel: CanvasViewModel, backgroundViewModel: BackgroundViewModel) {
        _canvasViewModel = canvasViewModel
        _backgroundViewModel = backgroundViewModel
    }

    /**
     * 有限画布页面在离开页面前必须同步完成原子保存。
     */
    private suspend fun flushCanvasBeforeLeavingPage(context: Context?) {
        val currentDocument = _latestDocument ?: return
        // Infinite canvas documents skip this forced save, so only finite pages are saved
        // synchronously before leaving.
        if (currentDocument.metadata.isInfiniteCanvas) return

        val canvasViewModel = _canvasViewModel ?: return
        // Without a Context the save is skipped but the page switch still goes ahead.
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
        viewModelScope.launch {
            try {
                val document = _latestDocument

                if (document == null) {
                    return@launch
                }

                // Out-of-range indexes are logged and ignored, so no save or switch happens for
                // them.
                if (pageIndex < 0 || pageIndex >= document.pages.size) {
                    Log.w("WhiteboardViewModel", "切换页面: 索引无效 (pageIndex=${pageIndex}, 页数=${document.pages.size})")
                    return@launch
                }

                Log.d("WhiteboardViewModel", "切换页面: 从${document.currentPageIndex} 到${pageIndex}")

                // The outgoing page must be saved before the repository changes the current page;
                // saving afterwards would write to, or read from, the new page.
                flushCanvasBeforeLeavingPage(context)

                repository.switchToPage(pageIndex)

            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "切换页面异常: ${e.message}", e)
            }
        }
    }

    /**
     * 安全更新当前页面状态
     */
    private fun safeUpdateCurrentPage(page: WhiteboardPage?) {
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
    private fun safeUpdatePages(pages: List<PageItem>) {
        try {
            _pages.value = pages
            Log.d("WhiteboardViewModel", "安全更新页面列表: ${pages.size}页")
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "更新页面列表失败: ${e.message}", e)
            // Any failure leaves an empty list rather than a partially updated one.
            _pages.value = emptyList()
        }
    }

    /**
     * 验证文档状态完整性
     */
    private fun validateDocumentState(document: WhiteboardDocument): Boolean {
        return try {
            // Checked in this order so the index bounds are only tested when pages exist.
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
    private fun updatePagesList(document: WhiteboardDocument) {
        try {
            if (document.pages.isEmpty()) {
                Log.w("WhiteboardViewModel", "更新页面列表: 文档页面列表为空")
                safeUpdatePages(emptyList())
                return
            }

            // pageIndex is the position in document.pages, so items keep document order. Each item
            // repeats the document id and refFileName.
            val pageItems = document.pages.mapIndexed { index, page ->
                PageItem(
                    pageId = page.id,
                    pageIndex = index,
                    background = page.background,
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

}
