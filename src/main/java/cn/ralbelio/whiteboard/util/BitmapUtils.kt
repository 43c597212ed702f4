/*
 * Scales a bitmap down to fit inside a maximum width and height while keeping its aspect ratio.
 */
package cn.ralbelio.whiteboard.util

import android.graphics.Bitmap

object BitmapUtils {

    /**
     * 将图片等比缩小到 maxWidth x maxHeight 以内；已在范围内时返回原图本身。
     * 缩放不使用 quality。
     */
    fun compressBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int, quality: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= maxWidth && height <= maxHeight) return bitmap
        // The smaller ratio decides so that both sides fit: 4000x1000 into 1000x1000 gives
        // min(0.25, 1.0) = 0.25, so the result is 1000x250.
        val ratio = minOf(maxWidth.toFloat() / width, maxHeight.toFloat() / height)
        val targetWidth = (width * ratio).toInt().coerceAtLeast(1)
        val targetHeight = (height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }
}
