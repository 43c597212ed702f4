/*
 * Handles the outcome of a CameraX photo save. On success, the page URI is appended to the
 * captured list. On failure, the output file is deleted and an error message is set and toasted.
 * Both paths clear the capturing flag on the main thread through the handler.
 */
package cn.ralbelio.whiteboard.ui.scanner

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.ralbelio.whiteboard.R
import java.io.File

class ScanImageSaveCallback internal constructor(
    private val outputFile: File,
    private val mainHandler: Handler,
    private val capturedUris: SnapshotStateList<Uri>,
    private val isCapturing: MutableState<Boolean>,
    private val context: Context,
    private val captureError: MutableState<String?>
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // Fall back to the target file when CameraX reports no saved URI
        val uri = outputFileResults.savedUri ?: Uri.fromFile(outputFile)
        // The callback may run off the main thread, so Compose state is changed only inside the
        // posted block.
        mainHandler.post {
            capturedUris.add(uri)
            isCapturing.value = false
        }
    }

    override fun onError(exception: ImageCaptureException) {
        // Removes any partial or empty output so that no unusable file remains.
        outputFile.delete()
        mainHandler.post {
            isCapturing.value = false
            captureError.value = context.getString(R.string.scanner_capture_failed)
            Toast.makeText(
                context,
                context.getString(R.string.scanner_capture_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
