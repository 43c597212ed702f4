/*
 * Writes an already rendered bitmap to a chosen document Uri on the IO dispatcher, then clears the
 * shared exporting flag and shows a success or failure toast based on the Boolean the write
 * returns.
 */
package org.rentania.androidimageeditkit

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportFileSaver(
    private val context: Context,
    private val isExporting: MutableState<Boolean>,
    private val bitmap: Bitmap,
    private val uri: Uri
) {
    suspend fun run() {
        val isDone = withContext(Dispatchers.IO) {
            context.saveBitmapToUri(bitmap, uri)
        }
        // Cleared on both outcomes, after the write has finished, so the export action can be
        // triggered again.
        isExporting.value = false
        if (isDone) {
            Toast.makeText(context, context.getString(R.string.image_edit_toast_export_file_success), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, context.getString(R.string.image_edit_toast_export_file_failed), Toast.LENGTH_SHORT).show()
        }
    }
}
