/*
 * Pairs a tile key with the bitmap held for that tile.
 */
package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Bitmap

data class InfiniteTileSnapshot(
    val key: InfiniteTileKey,
    val bitmap: Bitmap
)
