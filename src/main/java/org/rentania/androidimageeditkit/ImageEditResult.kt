/*
 * Connects the image edit kit to the crop screen's export code. The typealiases and one-line
 * wrappers forward to cn.ralbelio.whiteboard.ui.imagecrop, and some wrappers also take a
 * receiver-style form. exportEditedImage and saveEditedImageToGallery both render the crop first.
 * One writes the result as a PNG into the cache directory, and the other hands it to the gallery.
 * Both recycle the rendered bitmap in finally. A null render returns early, before any file is
 * touched.
 */
package org.rentania.androidimageeditkit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID

// The kit shares the crop screen's export types and helpers (cn.ralbelio.whiteboard.ui.imagecrop).
internal typealias ExportSettings = cn.ralbelio.whiteboard.ui.imagecrop.ExportSettings
internal typealias ExportDestination = cn.ralbelio.whiteboard.ui.imagecrop.ExportDestination

/**
 * 裁剪确认后的结果：写入缓存目录的 PNG 及其像素尺寸。
 */
data class ImageEditResult(
    val uri: Uri,
    val width: Int,
    val height: Int,
)

internal fun renderEditedBitmap(bitmap: Bitmap, cropRect: RectF, settings: ExportSettings): Bitmap? =
    cn.ralbelio.whiteboard.ui.imagecrop.renderEditedBitmap(bitmap, cropRect, settings)

/**
 * Without a distinct JVM name, this extension compiles to a static method with the same parameters
 * (Bitmap, RectF, ExportSettings) as the top-level function above, and the two signatures would
 * clash.
 */
@JvmName("renderEditedBitmapOf")
internal fun Bitmap.renderEditedBitmap(cropRect: RectF, settings: ExportSettings): Bitmap? =
    renderEditedBitmap(this, cropRect, settings)

internal fun saveBitmapToGallery(context: Context, editedBitmap: Bitmap): Uri? =
    cn.ralbelio.whiteboard.ui.imagecrop.saveBitmapToGallery(context, editedBitmap)

/**
 * Renamed for the same reason: as a static method, the receiver Context becomes the first
 * parameter, which matches saveBitmapToGallery(Context, Bitmap).
 */
@JvmName("saveBitmapToGalleryOf")
internal fun Context.saveBitmapToGallery(editedBitmap: Bitmap): Uri? =
    saveBitmapToGallery(this, editedBitmap)

internal fun Context.saveBitmapToUri(bitmap: Bitmap, uri: Uri): Boolean =
    cn.ralbelio.whiteboard.ui.imagecrop.saveBitmapToUri(this, bitmap, uri)

internal fun buildExportFileName(): String = cn.ralbelio.whiteboard.ui.imagecrop.buildExportFileName()

/**
 * 按当前设置渲染裁剪结果并写入 cacheDir/image_edit_results/，返回结果；失败为 null。
 */
internal fun exportEditedImage(
    context: Context,
    imageBitmap: Bitmap,
    cropRect: RectF,
    exportSettings: MutableState<ExportSettings>,
): ImageEditResult? {
    /**
     * Reads the settings state once, so changes made to it while the export runs do not affect
     * this result.
     */
    val edited = renderEditedBitmap(imageBitmap, cropRect, exportSettings.value) ?: return null
    return try {
        // The result of mkdirs is ignored. If the directory still cannot be used, outputStream
        // throws and the catch returns null.
        val directory = File(context.cacheDir, "image_edit_results").apply { mkdirs() }
        // A random name for each export, so a later export never overwrites an earlier result
        // still in use.
        val file = File(directory, "${UUID.randomUUID()}.png")
        val written = file.outputStream().use { output ->
            edited.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        // compress returned false, so the file may hold a partial PNG; it is removed before
        // reporting failure.
        if (!written) {
            file.delete()
            return null
        }
        // Width and height are read here, before finally recycles the bitmap.
        ImageEditResult(Uri.fromFile(file), edited.width, edited.height)
    } catch (error: Exception) {
        null
    } finally {
        // Runs on every path out of the try: success, the early null at the delete, and a caught
        // exception.
        edited.recycle()
    }
}

/**
 * 按设置渲染裁剪结果并存入相册，返回相册条目的 Uri；失败为 null。
 */
internal fun saveEditedImageToGallery(
    context: Context,
    sourceBitmap: Bitmap,
    cropRect: RectF,
    settings: ExportSettings,
): Uri? {
    val edited = renderEditedBitmap(sourceBitmap, cropRect, settings) ?: return null
    return try {
        // Unlike exportEditedImage, there is no catch here, so an exception from saving reaches
        // the caller; the rendered bitmap is still recycled.
        saveBitmapToGallery(context, edited)
    } finally {
        edited.recycle()
    }
}
