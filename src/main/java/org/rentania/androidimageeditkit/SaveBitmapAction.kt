/*
 * Holds a context and an edited bitmap so that run can later call saveBitmapToGallery and return
 * the resulting Uri or null.
 */
package org.rentania.androidimageeditkit

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal class SaveBitmapAction(
    private val context: Context,
    private val editedBitmap: Bitmap,
) {
    suspend fun run(): Uri? = saveBitmapToGallery(context = context, editedBitmap = editedBitmap)
}
