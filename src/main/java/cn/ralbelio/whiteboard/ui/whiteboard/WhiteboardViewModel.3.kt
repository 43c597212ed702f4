package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.ralbelio.whiteboard.data.model.DocumentMetadata
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.dialogs.WhiteboardFile
import cn.ralbelio.whiteboard.util.DisplayUtils
import cn.ralbelio.whiteboard.util.FileUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class WhiteboardViewModel : ViewModel() {

    private val repository: WhiteboardRepository
    private val currentPage: State<WhiteboardPage?>
    private var _latestDocument: WhiteboardDocument? = null

    private val _files = MutableStateFlow<List<WhiteboardFile>>(emptyList())
    private val _hasMoreFiles = MutableStateFlow(true)
    private val _isLoadingMoreFiles = MutableStateFlow(false)
    private var filesOffset = 0
    private var filesRequestInProgress = false

    /**
     * 将文档元数据映射为UI侧的WhiteboardFile
     */
    private suspend fun mapMetadataToWhiteboardFile(metadata: DocumentMetadata): WhiteboardFile {
        // 文档没有页面时使用默认尺寸的空白页
        val firstPage = repository.getFirstPage(metadata.id)
            ?: WhiteboardPage(FileUtils.generateUUID(), 1080f, 1920f, PageBackground())
        val pageItem = PageItem(
            id = firstPage.id,
            pageNumber = 0,  // 不需要页码
            background = firstPage.background,
            width = firstPage.width,
            height = firstPage.height,
            documentId = metadata.id,
            documentRef = metadata.refFileName
        )

        // isCurrent is fixed when the item is mapped. It does not follow later changes to
        // _latestDocument until the list is reloaded.
        return WhiteboardFile(
            id = metadata.id,
            title = metadata.title,
            modifiedAt = java.time.LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(metadata.modifiedAt),
                java.time.ZoneId.systemDefault()
            ),
            isCurrent = _latestDocument?.id == metadata.id,
            isInfiniteCanvas = metadata.isInfiniteCanvas,
            refFileName = metadata.refFileName,
            firstPageItem = pageItem
        )
    }

    /**
     * 分页加载文件列表
     */
    private suspend fun loadFilesPage(reset: Boolean) {
        // Overlapping loads are dropped, not queued. A reset asked for while a load is running is
        // ignored, so the list keeps that load's result.
        if (filesRequestInProgress) return
        if (!reset && !_hasMoreFiles.value) return

        filesRequestInProgress = true
        _isLoadingMoreFiles.value = true

        try {
            if (reset) {
                filesOffset = 0
                _files.value = emptyList()
            }

            val page = repository.getDocumentsPage(60, filesOffset)
            val newFiles = page.map { metadata -> mapMetadataToWhiteboardFile(metadata) }
            _files.value = if (reset) newFiles else _files.value + newFiles
            // The offset moves by the rows actually returned. For example, pages of 60 and then 25
            // give an offset of 85.
            filesOffset += page.size
            // A page shorter than 60 marks the end. If the last page is exactly full, one more
            // request is made and returns nothing.
            _hasMoreFiles.value = page.size >= 60
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "分页加载文件异常: ${e.message}", e)
            if (reset) {
                _files.value = emptyList()
            }
            // After a failure, loadMoreFiles does nothing until a reset load runs.
            _hasMoreFiles.value = false
        } finally {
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

    fun loadAllFiles() {
        loadInitialFilesPage()
    }

    fun emptyFiles() {
        _files.value = emptyList()
        // With no more files flagged, loadMoreFiles is a no-op until loadInitialFilesPage resets
        // the list.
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
        val size = DisplayUtils.getScreenSize(context)
        // Width and height fall back to the screen size separately when there is no current page.
        val width = currentPage.value?.width ?: size.width
        val height = currentPage.value?.height ?: size.height
        return Size(width.toFloat(), height.toFloat())
    }

    fun addNewPage(context: Context) {
        viewModelScope.launch {
            try {
                // Infinite-canvas documents never get extra pages.
                if (_latestDocument?.metadata?.isInfiniteCanvas == true) return@launch
                // The canvas is flushed before the repository adds the page.
                flushCanvasBeforeLeavingPage(context)
                val pageSize = DisplayUtils.getScreenSize(context)
                repository.addNewPage(pageSize.width, pageSize.height)
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "添加新页面异常: ${e.message}", e)
            }
        }
    }

}
