/*
 * Acts as a crop callback that turns the crop rectangle's size into the custom export dialog's
 * default width and height, then sets the flag that shows that dialog.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

// Prefills the custom export dialog with the crop size (at least 1px) and opens it.
internal class CustomExportPrefill(
    private val customExportDefaultWidth: MutableIntState,
    private val customExportDefaultHeight: MutableIntState,
    private val showCustomExportDialog: MutableState<Boolean>,
) : (Bitmap, RectF) -> Unit {
    override fun invoke(bitmap: Bitmap, cropRect: RectF) {
        // Rounds each side to the nearest pixel and floors it at 1, so a 0.4px-wide crop rounds to
        // 0 and becomes 1.
        customExportDefaultWidth.intValue =
            cropRect.width().roundToInt().coerceAtLeast(1)
        customExportDefaultHeight.intValue =
            cropRect.height().roundToInt().coerceAtLeast(1)
        showCustomExportDialog.value =
            true
    }
}
