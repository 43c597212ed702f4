/*
 * Identifies a cropable background on a document's current page, either a stored image or a page
 * of the document's referenced PDF. The target is built from a document, written into Intent
 * extras and read back from them. inputUri then turns it into a content Uri for the crop input.
 * For a PDF page, that Uri points to a PNG rendered into the cache.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.util.PdfResourceManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class BackgroundCropTarget(
    val documentId: String,
    val pageId: String,
    val imageName: String?,
    val refPageIndex: Int?,
    val refFileName: String?,
) {
    /**
     * Data-class equality covers all five fields, so any change to the page, image name, PDF index
     * or file name gives false, as does a document that no longer yields a target.
     */
    fun matches(document: WhiteboardDocument?): Boolean = from(document) == this

    fun putInto(intent: Intent) {
        intent
            .putExtra(DOCUMENT, documentId)
            .putExtra(PAGE, pageId)
            .putExtra(IMAGE, imageName)
            .putExtra(PDF_FILE, refFileName)
        // The index is only written when present, so from(intent) can detect its absence with
        // hasExtra.
        refPageIndex?.let { intent.putExtra(PDF_PAGE, it) }
    }

    suspend fun inputUri(context: Context): Uri? = withContext(Dispatchers.IO) {
        // A named image takes precedence over a PDF reference even when both are set; a missing
        // file gives null.
        if (!imageName.isNullOrBlank()) {
            val file = File(File(context.filesDir, "images"), "$imageName.png")
            file.takeIf(File::isFile)?.let {
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it)
            }
        } else {
            val pageIndex = refPageIndex ?: return@withContext null
            val fileName = refFileName ?: return@withContext null
            // Null if the index or file name is missing or rendering fails.
            val bitmap = PdfResourceManager.renderPdfPage(context, documentId, fileName, pageIndex)
                ?: return@withContext null
            // The rendered page is only needed to write the cache file; free it in every case.
            try {
                val directory = File(context.cacheDir, "crop_background_inputs").apply { mkdirs() }
                // A random name means each call writes a new cache file.
                val input = File(directory, "${UUID.randomUUID()}.png")
                input.outputStream().use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                }
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", input)
            } finally {
                bitmap.recycle()
            }
        }
    }

    companion object {
        private const val DOCUMENT = "whiteboard.crop.document"
        private const val PAGE = "whiteboard.crop.page"
        private const val IMAGE = "whiteboard.crop.background_image"
        private const val PDF_PAGE = "whiteboard.crop.pdf_page"
        private const val PDF_FILE = "whiteboard.crop.pdf_file"

        fun from(document: WhiteboardDocument?): BackgroundCropTarget? {
            val value = document ?: return null
            if (value.metadata.isInfiniteCanvas) return null
            // getOrNull turns an out-of-range current page index into null instead of throwing.
            val page = value.pages.getOrNull(value.currentPageIndex) ?: return null
            val background = page.background
            val hasImage = !background.imageName.isNullOrBlank()
            // A PDF background needs both the page's index and the document's file name.
            val hasPdf = background.refPageIndex != null && !value.metadata.refFileName.isNullOrBlank()
            if (!hasImage && !hasPdf) return null
            return BackgroundCropTarget(
                documentId = value.id,
                pageId = page.id,
                imageName = background.imageName,
                refPageIndex = background.refPageIndex,
                refFileName = value.metadata.refFileName,
            )
        }

        fun from(intent: Intent): BackgroundCropTarget? {
            return BackgroundCropTarget(
                documentId = intent.getStringExtra(DOCUMENT) ?: return null,
                pageId = intent.getStringExtra(PAGE) ?: return null,
                imageName = intent.getStringExtra(IMAGE),
                refPageIndex = intent.takeIf { it.hasExtra(PDF_PAGE) }
                    ?.getIntExtra(PDF_PAGE, -1),
                refFileName = intent.getStringExtra(PDF_FILE),
            )
        }
    }
}
