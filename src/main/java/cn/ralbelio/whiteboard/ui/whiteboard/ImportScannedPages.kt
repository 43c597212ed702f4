/*
 * Imports scanned page images as background pages through the view model and reports the outcome
 * in a short toast.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.net.Uri
import android.widget.Toast

import cn.ralbelio.whiteboard.R

internal suspend fun importScannedPages(
    whiteboardViewModel: WhiteboardViewModel,
    context: Context,
    scannedUris: List<Uri>
) {
    val importedCount = whiteboardViewModel.importScannedBackgroundPages(context, scannedUris)
    val messageRes = if (importedCount > 0) {
        R.string.scanner_import_success
    } else {
        R.string.scanner_import_failed
    }
    // Only the success string gets the count as a format argument; a count of zero or less uses
    // the failure string with no argument.
    val message = if (importedCount > 0) {
        context.getString(messageRes, importedCount)
    } else {
        context.getString(messageRes)
    }
    Toast.makeText(
        context,
        message,
        Toast.LENGTH_SHORT
    ).show()
}
