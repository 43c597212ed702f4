/*
 * Provides random UUID strings for identifiers, the app's private files directory, and QR code
 * images. For a QR code, ZXing encodes the text into a bit matrix, and each set bit is copied into
 * an ARGB bitmap as the dark colour, with every other pixel white.
 */
package cn.ralbelio.whiteboard.util

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.io.File
import java.util.UUID

object FileUtils {

    /**
     * 生成文档、页面和书签使用的唯一ID
     */
    fun generateUUID(): String = UUID.randomUUID().toString()

    /**
     * 应用私有文件目录；每个文档的附属文件（如导入的PDF）放在以文档ID命名的子目录中
     */
    fun getAppFilesDir(context: Context): File = context.filesDir

    /**
     * 将文本编码为二维码图片，深色模块使用 textColor，其余为白色
     */
    fun textToQRCode(text: String, size: Int = 1024, textColor: Color = Color.Black): Bitmap {
        // The size is only a requested square, so the real matrix width and height are read back
        // below. The UTF-8 hint lets non-ASCII text encode.
        val result = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val width = result.width
        val height = result.height
        val dark = textColor.toArgb()
        val light = 0xFFFFFFFF.toInt()
        // Row-major layout: pixel (x, y) sits at y*width + x.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                // A set bit is a dark module, and every other cell gets opaque white.
                pixels[offset + x] = if (result.get(x, y)) dark else light
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The stride equals the width because the pixel array has no row padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }
}
