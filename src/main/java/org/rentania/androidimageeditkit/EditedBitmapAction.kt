/*
 * Holds a bitmap, crop and settings so that run can later call renderEditedBitmap with them and
 * return its nullable result.
 */
package org.rentania.androidimageeditkit

import android.graphics.Bitmap
import android.graphics.RectF

internal class EditedBitmapAction(
    private val bitmap: Bitmap,
    private val cropRect: RectF,
    private val settings: ExportSettings,
) {
    suspend fun run(): Bitmap? = renderEditedBitmap(bitmap = bitmap, cropRect = cropRect, settings = settings)
}
