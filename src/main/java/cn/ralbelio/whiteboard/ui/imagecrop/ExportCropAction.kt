/*
 * Serves as a crop callback that renders the edited bitmap off the main thread and then routes it
 * by the chosen destination. The isExporting flag blocks overlapping runs and is cleared in each
 * of the three outcomes: render failure, gallery save, or hand-off to the file picker. For file
 * export, the flag is cleared before the picker opens, and pendingFileBitmap holds the rendered
 * bitmap for the picker result.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.rentania.androidimageeditkit.R

// Renders the cropped image and exports it to the gallery or to a user-picked file.
internal class ExportCropAction(
    private val coroutineScope: CoroutineScope,
    private val isExporting: MutableState<Boolean>,
    private val context: Context,
    private val destination: ExportDestination,
    private val exportToFileLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val settings: ExportSettings,
    private val pendingFileBitmap: MutableState<Bitmap?>,
) : (Bitmap, RectF) -> Unit {
    override fun invoke(
        bitmap: Bitmap,
        cropRect: RectF,
    ) {
        // Ignores calls while an export is running; the check and set happen on the caller's
        // thread before the launch, so a second call sees true at once.
        if (isExporting.value) return
        isExporting.value = true
        coroutineScope.launch {
            // Rendering runs on the IO dispatcher; a null result counts as failure and ends the
            // export with a toast.
            val editedBitmap = withContext(Dispatchers.IO) {
                renderEditedBitmap(bitmap, cropRect, settings)
            }
            if (editedBitmap == null) {
                isExporting.value = false
                Toast.makeText(context, context.getString(R.string.image_edit_toast_export_failed), Toast.LENGTH_SHORT).show()
                return@launch
            }
            when (destination) {
                ExportDestination.GALLERY -> {
                    // The gallery save also runs on IO; a null uri means it failed, and the flag
                    // is cleared before either toast is shown.
                    val savedUri = withContext(Dispatchers.IO) {
                        saveBitmapToGallery(context, editedBitmap)
                    }
                    isExporting.value = false
                    if (savedUri == null) {
                        Toast.makeText(context, context.getString(R.string.image_edit_toast_export_gallery_failed), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, context.getString(R.string.image_edit_toast_exported_gallery_success), Toast.LENGTH_SHORT).show()
                    }
                }

                ExportDestination.FILE -> {
                    // The bitmap is kept until the file picker returns a target uri.
                    pendingFileBitmap.value =
                        editedBitmap
                    isExporting.value = false
                    exportToFileLauncher.launch(buildExportFileName())
                }
            }
        }
    }
}
