package cn.ralbelio.whiteboard.data.file

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * 生成页面缩略图
 */
internal suspend fun DocumentManagerImpl.generateThumbnail(document: WhiteboardDocument, pageIndex: Int) = withContext(Dispatchers.IO) {
    // pageIndex must be a valid index into document.pages, or this throws before any file is
    // written.
    val page = document.pages[pageIndex]
    val width = 200
    val height = 300
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    canvas.drawColor(page.background.color.toArgb())

    val thumbnailDir = File(getDocumentDirectory(document.id), "thumbnails")
    thumbnailDir.mkdirs()
    // The name depends only on the page index, so regenerating the same index overwrites the
    // earlier file.
    val thumbnailFile = File(thumbnailDir, "page_$pageIndex.jpg")

    FileOutputStream(thumbnailFile).use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    }

    // Only page 0's thumbnail becomes the document's cover, in both the in-memory copy and the
    // index row.
    if (pageIndex == 0) {
        val newMeta = document.metadata.copy(thumbnailPath = thumbnailFile.absolutePath)
        // 注意：不要用 updatedAt 覆盖，这里只更新 thumbnailPath
        val updatedDoc = document.copy(metadata = newMeta)
        currentDocument = updatedDoc
        documentIndexDao.updateThumbnail(document.id, thumbnailFile.absolutePath)
    }
}
