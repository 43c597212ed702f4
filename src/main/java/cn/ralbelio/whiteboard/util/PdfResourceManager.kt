/*
 * Keeps each document's PDFs in a subfolder named by the document ID under the app files
 * directory. The copy methods store a PDF there under a reduced name and return that name. Later,
 * that name and the document ID let getDocumentPdfFile and renderPdfPage find the file again.
 * Exceptions while reading, copying or rendering are logged and turned into null, 0 or a fallback
 * name.
 */
package cn.ralbelio.whiteboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Log
import java.io.File

/**
 * 文档内PDF资源：PDF 复制到 <应用文件目录>/<文档ID>/ 下，页面背景按 refFileName + refPageIndex 渲染。
 */
object PdfResourceManager {

    private const val TAG = "PdfResourceManager"

    /** 普通质量渲染的最长边（像素） */
    private const val PREVIEW_MAX_SIDE = 1024

    /** 高质量渲染的最长边（像素） */
    private const val HIGH_QUALITY_MAX_SIDE = 2048

    /**
     * Only builds the path; neither the file nor its folder has to exist.
     */
    fun getDocumentPdfFile(context: Context, documentId: String, fileName: String): File {
        return File(File(FileUtils.getAppFilesDir(context), documentId), fileName)
    }

    /**
     * 选中文件的显示名（含扩展名），取不到时为 null
     */
    fun resolveDisplayName(context: Context, uri: Uri): String? {
        return try {
            // A null cursor, an empty result or a null column value all fall back to the URI's
            // last path segment.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
                ?: uri.lastPathSegment
        } catch (e: Exception) {
            Log.e(TAG, "读取PDF名称失败: ${e.message}", e)
            // The blank check after the try covers both paths, so an empty name from either one
            // becomes null.
            uri.lastPathSegment
        }?.takeIf { it.isNotBlank() }
    }

    /**
     * PDF页数；无法打开时为 0
     */
    fun getPdfPageCount(pdfFile: File): Int {
        return try {
            // The use calls close both the descriptor and the renderer; a file that cannot be
            // opened or parsed throws, and the method returns 0.
            ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer -> renderer.pageCount }
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取PDF页数失败: ${e.message}", e)
            0
        }
    }

    fun getPdfPageCount(context: Context, uri: Uri): Int {
        return try {
            // openFileDescriptor can return null, which also counts as 0 pages.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                PdfRenderer(descriptor).use { renderer -> renderer.pageCount }
            } ?: 0
        } catch (e: Exception) {
            Log.e(TAG, "读取PDF页数失败: ${e.message}", e)
            0
        }
    }

    /**
     * 将选中的PDF复制到文档目录，返回保存的文件名；失败时为 null
     */
    fun copyPdfToDocument(context: Context, uri: Uri, documentId: String, displayName: String?): String? {
        return try {
            // Names come from storedFileName, so copying a second PDF with the same name into the
            // same document replaces the first.
            val targetFile = getDocumentPdfFile(context, documentId, storedFileName(displayName, documentId))
            targetFile.parentFile?.mkdirs()
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { source ->
                targetFile.outputStream().use { source.copyTo(it) }
            }
            // Returns the bare name rather than the full path; callers pass it back together with
            // the document ID.
            targetFile.name
        } catch (e: Exception) {
            Log.e(TAG, "复制PDF失败: ${e.message}", e)
            null
        }
    }

    fun copyPdfFileToDocument(context: Context, sourceFile: File, documentId: String, displayName: String?): String? {
        return try {
            val targetFile = getDocumentPdfFile(context, documentId, storedFileName(displayName ?: sourceFile.name, documentId))
            targetFile.parentFile?.mkdirs()
            // With overwrite = true, an existing file of the same name in the document folder is
            // replaced.
            sourceFile.copyTo(targetFile, overwrite = true)
            targetFile.name
        } catch (e: Exception) {
            Log.e(TAG, "复制PDF失败: ${e.message}", e)
            null
        }
    }

    /**
     * 用 Android PdfRenderer 渲染文档PDF的一页（白底）；文件或页码无效时为 null
     */
    fun renderPdfPage(
        context: Context,
        documentId: String,
        fileName: String,
        pageIndex: Int,
        highQuality: Boolean = false
    ): Bitmap? {
        val pdfFile = getDocumentPdfFile(context, documentId, fileName)
        if (!pdfFile.exists()) return null
        return try {
            ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    if (pageIndex < 0 || pageIndex >= renderer.pageCount) return null
                    renderer.openPage(pageIndex).use { page ->
                        val maxSide = if (highQuality) HIGH_QUALITY_MAX_SIDE else PREVIEW_MAX_SIDE
                        // The longer side is scaled to maxSide, which also enlarges small pages: a
                        // 512x256 page in preview mode gets a scale of 2 and becomes a 1024x512
                        // bitmap.
                        val scale = maxSide.toFloat() / maxOf(page.width, page.height)
                        val width = (page.width * scale).toInt().coerceAtLeast(1)
                        val height = (page.height * scale).toInt().coerceAtLeast(1)
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        // The fill means areas the page does not paint show as white instead of
                        // transparent.
                        bitmap.eraseColor(Color.WHITE)
                        // With a null clip and transform, the whole page is fitted to the bitmap
                        // size.
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmap
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "渲染PDF页面失败: ${e.message}", e)
            null
        }
    }

    // File(it).name keeps only the last path segment; a blank name falls back to "<documentId>.pdf".
    private fun storedFileName(displayName: String?, documentId: String): String {
        return displayName
            ?.let { File(it).name }
            ?.takeIf { it.isNotBlank() }
            ?: "$documentId.pdf"
    }
}
