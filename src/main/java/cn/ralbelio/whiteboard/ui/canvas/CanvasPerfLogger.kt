/*
 * String helpers for canvas timing and debug text. log and logIfSlow return Unit, and nowNs,
 * elapsedMs and deltaMs return zero, so timings format as 0.0ms.
 */
package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Bitmap
import android.graphics.RectF

import java.util.Locale

object CanvasPerfLogger {
    private const val TAG = "WhiteboardPerf"
    private const val SLOW_THRESHOLD_MS = 16f

    @Suppress("UNUSED_PARAMETER")
    fun log(event: String, message: () -> String) = Unit

    @Suppress("UNUSED_PARAMETER")
    fun logIfSlow(event: String, startNs: Long, message: () -> String, thresholdMs: Float = SLOW_THRESHOLD_MS) = Unit

    fun nowNs(): Long = 0L

    fun elapsedMs(startNs: Long): Float = 0f

    @Suppress("UNUSED_PARAMETER")
    fun deltaMs(startNs: Long, endNs: Long): Float = 0f

    /**
     * Locale.US keeps a dot as the decimal separator; 16.04f becomes "16.0ms".
     */
    fun formatMs(value: Float): String = String.format(Locale.US, "%.1fms", value)

    /**
     * Null gives "bitmap=null"; a live 1080x1920 bitmap gives "bitmap=1080x1920 recycled=false".
     */
    fun bitmapInfo(bitmap: Bitmap?): String {
        return if (bitmap == null) {
            "bitmap=null"
        } else {
            "bitmap=${bitmap.width}x${bitmap.height} recycled=${bitmap.isRecycled}"
        }
    }

    fun rectInfo(rect: RectF): String {
        return "bounds=${formatFloat(rect.left)},${formatFloat(rect.top)},${formatFloat(rect.right)},${formatFloat(rect.bottom)}"
    }

    fun formatFloat(value: Float): String = String.format(Locale.US, "%.1f", value)
}
