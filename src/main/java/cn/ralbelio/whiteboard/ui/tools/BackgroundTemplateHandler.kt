/*
 * Applies a chosen template bitmap through the image selection callback, then hides the background
 * tools.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

class BackgroundTemplateHandler(
    private val imageSelectionCallback: ImageSelectionCallback,
    private val showBGTools: MutableState<Boolean>
) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        imageSelectionCallback.applyBackgroundTemplate(bitmap)
        showBGTools.value = false
    }
}
