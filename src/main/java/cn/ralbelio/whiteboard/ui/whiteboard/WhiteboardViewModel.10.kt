package cn.ralbelio.whiteboard.ui.whiteboard

import android.graphics.RectF
import android.util.Log
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.ralbelio.whiteboard.data.model.CanvasBookmark
import cn.ralbelio.whiteboard.data.model.InfiniteCanvasAnchor
import cn.ralbelio.whiteboard.data.model.InfiniteCanvasBounds
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

class WhiteboardViewModel : ViewModel() {

    private lateinit var repository: WhiteboardRepository
    private lateinit var currentDocument: StateFlow<WhiteboardDocument?>
    private lateinit var infiniteAnchorMutex: Mutex

    private var _latestDocument: WhiteboardDocument? = null

    fun addBookmark(name: String, scale: Float, offset: androidx.compose.ui.geometry.Offset) {
        viewModelScope.launch {
            try {
                val document = _latestDocument ?: return@launch
                if (!document.metadata.isInfiniteCanvas) return@launch
                
                val currentBookmarks = document.metadata.bookmarks ?: emptyList()
                // Blank names are numbered from the current count, so after a deletion a generated
                // name can repeat an existing one.
                val newName = if (name.isBlank()) "Bookmark ${currentBookmarks.size + 1}" else name.trim()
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
     * 根据世界坐标边界更新无限画布定位锚点
     * 保持最近若干条笔迹锚点，并随机锁定一个
     */
    suspend fun updateInfiniteAnchorsWithBounds(bounds: RectF, focusPoint: Offset?) {
        try {
            val normalizedBounds = normalizeBounds(bounds) ?: return

            // Serializes the read-modify-write so concurrent calls cannot each start from the same
            // metadata and drop the other's anchor.
            infiniteAnchorMutex.withLock {
                // Prefers the live document flow and falls back to the last saved copy, so a
                // document this method saved is still used before the flow catches up.
                val document = currentDocument.value ?: _latestDocument ?: return
                if (!document.metadata.isInfiniteCanvas) return

                val metadata = document.metadata
                val now = System.currentTimeMillis()

                // A missing or non-finite focus point falls back to the centre of the bounds.
                val focusX = focusPoint?.x?.takeIf { it.isFinite() }
                    ?: ((normalizedBounds.left + normalizedBounds.right) / 2f)
                val focusY = focusPoint?.y?.takeIf { it.isFinite() }
                    ?: ((normalizedBounds.top + normalizedBounds.bottom) / 2f)

                val newAnchor = InfiniteCanvasAnchor(
                    worldX = focusX,
                    worldY = focusY,
                    timestamp = now
                )

                // Bounds only ever grow: each call takes the union of the stored and new
                // rectangles.
                val mergedBounds = metadata.infiniteContentBounds?.let { existing ->
                    InfiniteCanvasBounds(
                        left = min(existing.left, normalizedBounds.left),
                        top = min(existing.top, normalizedBounds.top),
                        right = max(existing.right, normalizedBounds.right),
                        bottom = max(existing.bottom, normalizedBounds.bottom)
                    )
                } ?: normalizedBounds

                // Keeps only the 100 newest anchors and drops any with NaN or infinite
                // coordinates; with 101 entries the oldest is removed.
                val updatedRecentAnchors = (metadata.infiniteRecentStrokeAnchors ?: emptyList())
                    .plus(newAnchor)
                    .filter { it.worldX.isFinite() && it.worldY.isFinite() }
                    .takeLast(100)

                // The else branch is reached only when the filter removed every anchor, including
                // the new one.
                val candidateAnchor = if (updatedRecentAnchors.isNotEmpty()) {
                    updatedRecentAnchors[Random.nextInt(updatedRecentAnchors.size)]
                } else {
                    newAnchor
                }

                // The chosen position is restamped with the current time rather than keeping the
                // older anchor's timestamp.
                val randomLockedAnchor = InfiniteCanvasAnchor(
                    worldX = candidateAnchor.worldX,
                    worldY = candidateAnchor.worldY,
                    timestamp = now
                )

                val updatedMetadata = metadata.copy(
                    firstStrokeAnchor = metadata.firstStrokeAnchor ?: newAnchor,
                    lastStrokeAnchor = newAnchor,
                    infiniteContentBounds = mergedBounds,
                    infiniteRecentStrokeAnchors = updatedRecentAnchors,
                    infiniteRandomLockedAnchor = randomLockedAnchor
                )

                if (updatedMetadata != metadata) {
                    val updatedDocument = document.copy(metadata = updatedMetadata)
                    withContext(Dispatchers.IO) {
                        repository.saveDocument(updatedDocument)
                    }
                    // The cache is updated only after the save returns; if the save throws, the
                    // exception is logged and the cache keeps the previous document.
                    _latestDocument = updatedDocument
                }
            }
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "更新无限画布定位锚点失败: ${e.message}", e)
        }
    }

}
