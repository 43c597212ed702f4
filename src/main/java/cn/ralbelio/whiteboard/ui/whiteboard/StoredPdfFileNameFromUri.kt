/*
 * Copies the PDF behind a content Uri into a document's storage through PdfResourceManager and
 * returns the stored file name, or null.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.net.Uri

import cn.ralbelio.whiteboard.util.PdfResourceManager

internal suspend fun storedPdfFileNameFromUri(
    context: Context,
    uri: Uri,
    documentId: String,
    displayName: String?
): String? {
    return PdfResourceManager.copyPdfToDocument(context, uri, documentId, displayName)
}
