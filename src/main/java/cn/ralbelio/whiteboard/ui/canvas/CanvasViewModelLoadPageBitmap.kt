package cn.ralbelio.whiteboard.ui.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.util.Log
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * 加载当前页面位图。
 * 优先级：
 * 1. 当前页位图
 * 2. 旧版按文档区分的位图，仅作为兼容导入并迁移到当前页
 * 3. 空白位图
 */
internal suspend fun CanvasViewModel.loadPageBitmap(context: Context) {
    try {
        // History is cleared first, so it is gone even when there is no page and the function
        // returns early.
        undoManager?.clearHistory()
        val pageId = currentPageId ?: return
        initPersistenceManager(context)

        val currentPageKey = "canvas_draw_$pageId"
        val legacyPageKey = currentDocumentId
            ?.takeIf { it.isNotBlank() }
            ?.let { "canvas_draw_${it}_$pageId" }

        val hasCurrentPageKey = persistenceManager.fileExists(currentPageKey, PersistenceManager.FileType.IMAGE)
        // A current-page file always wins; the legacy key is only used when no current-page file
        // exists.
        val hasLegacyPageKey = legacyPageKey != null &&
            legacyPageKey != currentPageKey &&
            persistenceManager.fileExists(legacyPageKey, PersistenceManager.FileType.IMAGE)

        val loadedBitmap = when {
            hasCurrentPageKey -> currentPageKey
            hasLegacyPageKey -> legacyPageKey
            else -> null
        }
        // The backing bitmap is twice the page size, e.g. an 800x600 page asks for 1600x1200, then
        // goes through computeSafeFiniteBitmapSize.
        val bitmapWidth = (currentPageSize.width * 2f).toInt()
        val bitmapHeight = (currentPageSize.height * 2f).toInt()
        val (safeWidth, safeHeight) = computeSafeFiniteBitmapSize(bitmapWidth, bitmapHeight)
        val bitmap = if (loadedBitmap != null) {
            val loadedBmp = persistenceManager.loadImage(loadedBitmap)
            if (loadedBmp != null) {
                // A stored bitmap smaller on either side is stretched onto a full-size one; a
                // larger one is kept as it is.
                if (loadedBmp.width < safeWidth || loadedBmp.height < safeHeight) {
                    val migrationBitmap = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888)
                    Canvas(migrationBitmap).drawBitmap(
                        loadedBmp,
                        null,
                        RectF(0f, 0f, safeWidth.toFloat(), safeHeight.toFloat()),
                        null
                    )
                    loadedBmp.recycle()
                    migrationBitmap
                } else {
                    loadedBmp
                }
            } else {
                Log.w("CanvasViewModel", "页面位图文件存在但解码失败，重建空白位图: $loadedBitmap (pageId=$pageId)")
                createBlankFiniteBitmap()
            }
        } else {
            createBlankFiniteBitmap()
        }

        // 从旧版位图加载时，将副本保存到当前页的键下
        if (legacyPageKey != null && loadedBitmap == legacyPageKey && bitmap != null && !bitmap.isRecycled) {
            // A copy is saved so the bitmap shown on screen is never recycled; the copy is
            // recycled even if saving throws.
            tryCopyBitmap(bitmap, "finite_legacy_bitmap_migration")?.let { migrationCopy ->
                try {
                    persistenceManager.saveImage(migrationCopy, currentPageKey)
                } finally {
                    migrationCopy.recycle()
                }
            }
        }

        if (bitmap != null) {
            withContext(Dispatchers.Main) {
                _canvasState.update { it.copy(
                    pageBitmap = bitmap,
                    strokes = emptyList(),
                    selection = null,
                    isDirty = false,
                    isLoading = false
                ) }
            }
            // The loaded bitmap becomes the first undo entry, after the cleared history.
            undoManager?.addBitmap(bitmap)
            updateUndoRedoState()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops; other errors are only logged and leave
        // the state unchanged.
        throw e
    } catch (e: Exception) {
        Log.e("CanvasViewModel", "加载位图错误", e)
    }
}
