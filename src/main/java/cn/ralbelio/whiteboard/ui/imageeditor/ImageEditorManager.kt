package cn.ralbelio.whiteboard.ui.imageeditor

import android.graphics.Bitmap
import android.graphics.Matrix

private fun Bitmap.flipHorizontally(): Bitmap {
    // An x scale of -1 mirrors columns; createBitmap shifts the result back into positive bounds.
    val matrix = Matrix().apply { preScale(-1f, 1f) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
