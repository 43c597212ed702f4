/*
 * Places a tile bitmap at left/top and, by default, records the bitmap's generation id when the
 * item is built.
 */
package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Bitmap

data class InfiniteTileRenderItem(
    val key: InfiniteTileKey,
    val bitmap: Bitmap,
    val left: Float,
    val top: Float,
    val bitmapGenerationId: Int = bitmap.generationId
)
