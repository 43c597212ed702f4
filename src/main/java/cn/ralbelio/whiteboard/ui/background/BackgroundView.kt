/*
 * Turns a page's background description into bitmaps and passes them, with the page color, to
 * BackgroundUI for drawing. A stored image takes priority over a rendered PDF reference page, and
 * the tile image loads on its own. Each load runs in an effect keyed on its inputs, so it restarts
 * only when those inputs change. Both bitmaps are null until their load completes.
 */
package cn.ralbelio.whiteboard.ui.background

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import cn.ralbelio.whiteboard.util.PdfResourceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BackgroundView(
    pageBackground: PageBackground,
    documentId: String? = null,
    refFileName: String? = null,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 1f,
) {
    val context = LocalContext.current
    // remember keeps one PersistenceManager across recompositions instead of creating a new one
    // each time.
    val persistence = remember { PersistenceManager(context) }
    var backgroundBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var tileBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // A change to any of these four keys restarts the load, while a change to the tile name alone
    // does not.
    LaunchedEffect(pageBackground.imageName, pageBackground.refPageIndex, documentId, refFileName) {
        val imageName = pageBackground.imageName
        val refPageIndex = pageBackground.refPageIndex
        // For example, imageName "a.png" with refPageIndex 3 loads the image and skips the PDF. An
        // empty imageName with index 3 but a null documentId gives null, which clears the earlier
        // bitmap.
        backgroundBitmap = when {
            !imageName.isNullOrEmpty() -> loadPageBitmap(persistence, imageName)
            refPageIndex != null && !documentId.isNullOrEmpty() && !refFileName.isNullOrEmpty() ->
                PdfResourceManager.renderPdfPage(context, documentId, refFileName, refPageIndex, false)
            else -> null
        }
    }

    LaunchedEffect(pageBackground.tileName) {
        // A null tileName returns null through the early exit in loadPageBitmap, which clears any
        // previous tile.
        tileBitmap = loadPageBitmap(persistence, pageBackground.tileName)
    }

    BackgroundUI(
        pageBackground.color,
        backgroundBitmap,
        tileBitmap,
        modifier,
        aspectRatio,
    )
}

// Loads a stored image on the IO dispatcher; null when missing or unreadable.
private suspend fun loadPageBitmap(persistence: PersistenceManager, fileName: String?): Bitmap? {
    if (fileName == null) return null
    return withContext(Dispatchers.IO) {
        try {
            if (persistence.fileExists(fileName, PersistenceManager.FileType.IMAGE)) {
                persistence.loadImage(fileName)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }
}
