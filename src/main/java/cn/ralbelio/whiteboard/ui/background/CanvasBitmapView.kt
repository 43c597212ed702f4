/*
 * Shows a page's saved canvas image, loading it off the main thread and passing it to
 * CanvasBitmapUI. A LaunchedEffect first asks PersistenceManager for the page's own image file.
 * For an infinite canvas with no page image, it instead decodes the newest matching tile PNG from
 * the app's images folder. The bitmap state starts as null, so the UI first draws with no bitmap.
 */
package cn.ralbelio.whiteboard.ui.background

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 画布位图显示组件
 *
 * 加载页面的画布位图；无限画布模式下若页面位图不存在，
 * 则回退到该页面最新修改的图块文件。
 *
 * @param pageId 页面ID
 * @param documentId 文档ID（仅无限画布模式需要）
 * @param isInfiniteCanvas 是否为无限画布
 */
@Composable
fun CanvasBitmapView(
    pageId: String,
    documentId: String? = null,
    isInfiniteCanvas: Boolean = false,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 1f
) {
    val context = LocalContext.current
    // remember without keys keeps one PersistenceManager for the life of this composition.
    val persistenceManager = remember { PersistenceManager(context) }
    var primaryBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // Any key change cancels the running load and starts a new one; the previous bitmap stays
    // shown until the new result is assigned.
    LaunchedEffect(pageId, documentId, isInfiniteCanvas) {
        var loadedBitmap = loadPageBitmap(
            persistenceManager,
            "canvas_draw_$pageId"
        )
        // Tiles are tried only when the page image is missing or failed to load.
        if (loadedBitmap == null && isInfiniteCanvas) {
            loadedBitmap = loadInfiniteFallbackBitmap(
                documentId = documentId,
                context = context,
                currentPageId = pageId
            )
        }
        primaryBitmap = loadedBitmap
    }

    CanvasBitmapUI(
        canvasBitmap = primaryBitmap,
        modifier = modifier,
        aspectRatio = aspectRatio
    )
}

private suspend fun loadPageBitmap(
    persistenceManager: PersistenceManager,
    fileName: String?
): Bitmap? {
    val fileName = fileName ?: return null
    return withContext(Dispatchers.IO) {
        try {
            // A missing file, or any exception while loading, gives null rather than a crash.
            if (!persistenceManager.fileExists(fileName, PersistenceManager.FileType.IMAGE)) {
                return@withContext null
            }
            persistenceManager.loadImage(fileName)
        } catch (e: Exception) {
            null
        }
    }
}

private suspend fun loadInfiniteFallbackBitmap(
    documentId: String?,
    context: Context,
    currentPageId: String
): Bitmap? {
    val currentDocumentId = documentId
    // A null or blank id yields no tile prefix to search, so the search is skipped.
    if (currentDocumentId.isNullOrBlank()) {
        return null
    }
    return withContext(Dispatchers.IO) {
        try {
            val imagesDir = File(context.filesDir, "images")
            // With document "d1" and page "p2", the prefix is "infinite_tile_d1_p2_". listFiles()
            // returns null when the folder is absent, which ends in null.
            val prefix = "infinite_tile_${currentDocumentId}_${currentPageId}_"
            val fallbackFile = imagesDir.listFiles()
                ?.filter { file ->
                    file.isFile && file.name.startsWith(prefix) && file.name.endsWith(".png")
                }
                ?.maxByOrNull { it.lastModified() }
                ?: return@withContext null
            BitmapFactory.decodeFile(fallbackFile.absolutePath)
        } catch (e: Exception) {
            null
        }
    }
}
