package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.RectF
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.ralbelio.whiteboard.data.model.InfiniteCanvasBounds
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import cn.ralbelio.whiteboard.ui.dialogs.WhiteboardFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WhiteboardViewModel(
    val repository: WhiteboardRepository
) : ViewModel() {

    private var _latestDocument: WhiteboardDocument? = null

    private val currentDocument: StateFlow<WhiteboardDocument?> = repository.currentDocument
    private val _files = MutableStateFlow<List<WhiteboardFile>>(emptyList())

    private val _isLoading: MutableState<Boolean> = mutableStateOf(true)

    private val infiniteAnchorMutex = Mutex()

    suspend fun resetInfiniteAnchors() {
        try {
            infiniteAnchorMutex.withLock {
                // Falls back to the last snapshot written here when the repository has no current
                // document. The mutex keeps concurrent resets from reading the same document and
                // saving twice.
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

                // Nothing to clear, so the document is not rewritten.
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

                // Updated only after the save returns; if the save throws, the old snapshot is
                // kept and the error is logged below.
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

        // Edges are reordered, so a reversed rect (left 10, right 2) becomes left 2, right 10
        // instead of being rejected.
        val left = minOf(bounds.left, bounds.right)
        val top = minOf(bounds.top, bounds.bottom)
        val right = maxOf(bounds.left, bounds.right)
        val bottom = maxOf(bounds.top, bounds.bottom)
        // Zero width or height, such as a single point, returns null.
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
            // Deletes run one after another, and the list is reloaded once after the last.
            fileIds.forEach { repository.deleteDocument(it) }
            loadAllFiles()
        }
    }

    fun loadDocument(id: String, context: Context? = null) {
        viewModelScope.launch {
            loadDocumentAwait(id, context = context)
        }
    }

    suspend fun loadDocumentAwait(id: String, context: Context? = null): Boolean {
        _isLoading.value = true

        return try {
            Log.d("WhiteboardViewModel", "开始加载文档: $id")
            // Pending canvas content of the page being left is flushed before the repository
            // switches documents.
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
            // Runs on success and failure, so the loading flag never stays set.
            _isLoading.value = false
        }
    }

    private fun updateCurrentFileInFilesList(currentId: String) {
        try {
            // Every file's flag is recomputed, so the previously current file is cleared.
            _files.value = _files.value.map { file ->
                file.copy(isCurrent = file.id == currentId)
            }
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "更新当前文件标记异常: ${e.message}", e)
        }
    }
}
