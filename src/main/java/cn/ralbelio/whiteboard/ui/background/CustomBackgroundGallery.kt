/*
 * A Bitmap callback that ignores its argument and returns Unit.
 */
package cn.ralbelio.whiteboard.ui.background

import android.graphics.Bitmap

internal object CustomBackgroundGallery : (Bitmap) -> Unit {
    override fun invoke(it: Bitmap) = Unit
}
