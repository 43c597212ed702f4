package cn.ralbelio.whiteboard.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/** What the view shows, drawn into a bitmap of its size. */
fun View.drawn(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

/** Every pixel of the bitmap, row by row. */
fun Bitmap.pixels(): IntArray = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
