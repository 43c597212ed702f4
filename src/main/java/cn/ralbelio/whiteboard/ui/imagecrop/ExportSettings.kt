package cn.ralbelio.whiteboard.ui.imagecrop

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 自定义尺寸导出的设置：输出宽高（像素）以及裁剪内容在输出画面中的对齐方式。
 */
internal data class ExportSettings(
    val widthPx: Int,
    val heightPx: Int,
    val horizontal: HorizontalAlignment = HorizontalAlignment.CENTER,
    val vertical: VerticalAlignment = VerticalAlignment.CENTER,
)

/** 导出去向：相册或用户选择的文件。 */
internal enum class ExportDestination {
    GALLERY,
    FILE,
}

/**
 * 把 cropRect（位图像素）内的内容等比缩放进 widthPx × heightPx 的画面，按对齐方式放置，空出的部分透明。
 * 失败时返回 null。
 */
internal fun renderEditedBitmap(bitmap: Bitmap, cropRect: RectF, settings: ExportSettings): Bitmap? {
    return try {
        val source = Rect(
            cropRect.left.roundToInt().coerceIn(0, bitmap.width - 1),
            cropRect.top.roundToInt().coerceIn(0, bitmap.height - 1),
            cropRect.right.roundToInt().coerceIn(1, bitmap.width),
            cropRect.bottom.roundToInt().coerceIn(1, bitmap.height),
        )
        if (source.width() <= 0 || source.height() <= 0) return null
        val outWidth = settings.widthPx.coerceAtLeast(1)
        val outHeight = settings.heightPx.coerceAtLeast(1)
        val scale = minOf(outWidth.toFloat() / source.width(), outHeight.toFloat() / source.height())
        val drawnWidth = source.width() * scale
        val drawnHeight = source.height() * scale
        val left = when (settings.horizontal) {
            HorizontalAlignment.START -> 0f
            HorizontalAlignment.CENTER -> (outWidth - drawnWidth) / 2f
            HorizontalAlignment.END -> outWidth - drawnWidth
        }
        val top = when (settings.vertical) {
            VerticalAlignment.TOP -> 0f
            VerticalAlignment.CENTER -> (outHeight - drawnHeight) / 2f
            VerticalAlignment.BOTTOM -> outHeight - drawnHeight
        }
        val output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        Canvas(output).drawBitmap(
            bitmap,
            source,
            RectF(left, top, left + drawnWidth, top + drawnHeight),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        )
        output
    } catch (error: Exception) {
        null
    } catch (error: OutOfMemoryError) {
        null
    }
}

/**
 * 以 PNG 存入相册 Pictures/Whiteboard，返回新条目的 Uri；失败为 null。
 */
internal fun saveBitmapToGallery(context: Context, editedBitmap: Bitmap): Uri? {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, buildExportFileName())
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Whiteboard")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    val resolver = context.contentResolver
    var inserted: Uri? = null
    return try {
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        inserted = uri
        val written = resolver.openOutputStream(uri)?.use { output ->
            editedBitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        } ?: false
        if (!written) {
            resolver.delete(uri, null, null)
            return null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        uri
    } catch (error: Exception) {
        inserted?.let { runCatching { resolver.delete(it, null, null) } }
        null
    }
}

/**
 * 以 PNG 写入用户选择的文档 Uri。
 */
internal fun saveBitmapToUri(context: Context, bitmap: Bitmap, uri: Uri): Boolean {
    return try {
        context.contentResolver.openOutputStream(uri)?.use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        } ?: false
    } catch (error: Exception) {
        false
    }
}

/** 导出文件名，例如 image_edit_20240101_120000.png。 */
internal fun buildExportFileName(): String =
    "image_edit_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".png"
