/*
 * Acts as a function value taking a bitmap and crop rectangle, which renders the edited image off
 * the main thread and sends it to the configured destination. The shared isExporting state blocks
 * overlapping exports from the start of a request until its outcome is known. For gallery export
 * the image is saved here; for file export the rendered bitmap is put in pendingFileBitmap and a
 * document picker is launched.
 */
package org.rentania.androidimageeditkit

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ExportImageCallback(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val isExporting: MutableState<Boolean>,
    private val pendingFileBitmap: MutableState<Bitmap?>,
    private val settings: ExportSettings,
    private val destination: ExportDestination,
    private val exportToFileLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : (Bitmap, android.graphics.RectF) -> Unit {
    override fun invoke(bitmap: Bitmap, cropRect: android.graphics.RectF) {
        // Ignore new requests while an export is still running
        if (isExporting.value) return
        // Set synchronously before the coroutine starts, so a second invoke arriving before
        // rendering begins is already rejected by the check above.
        isExporting.value = true

        coroutineScope.launch {
            val editedBitmap = withContext(Dispatchers.IO) {
                bitmap.renderEditedBitmap(cropRect = cropRect, settings = settings)
            }

            // A null render result ends the request here: the flag is cleared so the user can
            // retry.
            if (editedBitmap == null) {
                isExporting.value = false
                Toast.makeText(context, context.getString(R.string.image_edit_toast_export_failed), Toast.LENGTH_SHORT).show()
                return@launch
            }

            when (destination) {
                ExportDestination.GALLERY -> {
                    val uri = withContext(Dispatchers.IO) {
                        context.saveBitmapToGallery(editedBitmap)
                    }
                    // Cleared whether or not a Uri came back, so a failed gallery save does not
                    // lock out further exports.
                    isExporting.value = false
                    if (null == uri) {
                        Toast.makeText(context, context.getString(R.string.image_edit_toast_export_gallery_failed), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, context.getString(R.string.image_edit_toast_exported_gallery_success), Toast.LENGTH_SHORT).show()
                    }
                }

                ExportDestination.FILE -> {
                    // The file is written once the user has picked a target document
                    pendingFileBitmap.value = editedBitmap
                    // The flag is cleared before the picker opens, so it does not stay set while
                    // the user is choosing a document; only pendingFileBitmap carries the image
                    // forward.
                    isExporting.value = false
                    // The launcher's String input is the suggested file name produced by
                    // buildExportFileName.
                    exportToFileLauncher.launch(buildExportFileName())
                }

                else -> {
                    return@launch
                }
            }
        }
    }
}
