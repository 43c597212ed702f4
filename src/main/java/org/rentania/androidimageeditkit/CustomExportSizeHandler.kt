/*
 * Callback that copies the crop rectangle's rounded size into the dialog's default width and
 * height, then opens the dialog.
 */
package org.rentania.androidimageeditkit

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

internal class CustomExportSizeHandler(
    private val customExportDefaultWidth: MutableIntState,
    private val customExportDefaultHeight: MutableIntState,
    private val showCustomExportDialog: MutableState<Boolean>,
) : (Bitmap, RectF) -> Unit {
    override fun invoke(imageBitmap: Bitmap, cropRect: RectF) {
        // Each side rounds to the nearest integer and never drops below 1, so a 0.4-wide crop
        // gives 1 and a 99.6-wide crop gives 100.
        customExportDefaultWidth.intValue = cropRect.width().roundToInt().coerceAtLeast(1)
        customExportDefaultHeight.intValue = cropRect.height().roundToInt().coerceAtLeast(1)
        showCustomExportDialog.value = true
    }
}
