/*
 * Callback that exports the edited image on Dispatchers.IO and passes the result to onConfirm, or
 * shows a failure toast when the result is null. The isExporting flag works as a busy gate. It is
 * set before the coroutine launches and cleared only after the IO work returns, so requests
 * arriving in between are dropped.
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

internal class ExportRequestHandler(
    private val coroutineScope: CoroutineScope,
    private val isExporting: MutableState<Boolean>,
    private val context: Context,
    private val onConfirm: (ImageEditResult) -> Unit,
    private val exportSettings: MutableState<ExportSettings>,
) : (Bitmap, RectF) -> Unit {
    override fun invoke(bitmap: Bitmap, cropRect: RectF) {
        // Ignore requests while an export is already running.
        if (isExporting.value) return
        // The flag is set synchronously, before launch, so a call made before the coroutine runs
        // already sees it.
        isExporting.value = true

        coroutineScope.launch {
            val result =
                withContext(Dispatchers.IO) {
                    // The whole state holder is passed in rather than its current value, so the
                    // export reads the settings itself.
                    exportEditedImage(
                        context = context,
                        imageBitmap = bitmap,
                        cropRect = cropRect,
                        exportSettings = exportSettings,
                    )
                }
            isExporting.value = false
            if (result == null) {
                Toast.makeText(context, context.getString(R.string.image_edit_toast_export_failed), Toast.LENGTH_SHORT).show()
            } else {
                onConfirm(result)
            }
        }
    }
}
