/*
 * Callback that renders the crop with the current export settings and saves it to the gallery on
 * Dispatchers.IO, then reports success or failure with a toast. The isExporting flag acts as a
 * busy gate. It is set before launch and cleared after the IO work returns, so overlapping
 * requests are ignored.
 */
package org.rentania.androidimageeditkit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SaveRequestHandler(
    private val coroutineScope: CoroutineScope,
    private val isExporting: MutableState<Boolean>,
    private val context: Context,
    private val exportSettings: MutableState<ExportSettings>,
) : (Bitmap, RectF) -> Unit {
    override fun invoke(bitmap: Bitmap, cropRect: RectF) {
        // Ignore requests while an export is already running.
        if (isExporting.value) return
        // The flag is set before launching so that a second call made before the coroutine starts
        // returns early.
        isExporting.value = true

        coroutineScope.launch {
            val uri =
                withContext(Dispatchers.IO) {
                    saveEditedImageToGallery(
                        context = context,
                        sourceBitmap = bitmap,
                        cropRect = cropRect,
                        settings = exportSettings.value,
                    )
                }
            isExporting.value = false
            // A null Uri counts as failure, and on success the Uri is not passed on.
            if (uri == null) {
                Toast.makeText(context, context.getString(R.string.image_edit_toast_save_gallery_failed), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, context.getString(R.string.image_edit_toast_saved_gallery_success), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
