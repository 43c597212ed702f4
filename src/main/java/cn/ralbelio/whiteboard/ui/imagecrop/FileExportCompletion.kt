/*
 * Finishes a file export once a target uri is known. It writes the bitmap to that uri on the IO
 * dispatcher, clears the shared exporting flag, and shows a success or failure toast based on the
 * write's boolean result.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.rentania.androidimageeditkit.R

internal suspend fun completeFileExport(
    context: Context,
    bitmap: Bitmap,
    uri: Uri,
    isExporting: MutableState<Boolean>,
) {
    val saved = withContext(Dispatchers.IO) {
        saveBitmapToUri(context, bitmap, uri)
    }
    isExporting.value = false
    if (saved) {
        Toast.makeText(context, context.getString(R.string.image_edit_toast_export_file_success), Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, context.getString(R.string.image_edit_toast_export_file_failed), Toast.LENGTH_SHORT).show()
    }
}
