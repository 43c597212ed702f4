/*
 * Copies a local PDF file into a document's storage through PdfResourceManager and returns the
 * stored file name, or null.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context

import cn.ralbelio.whiteboard.util.PdfResourceManager

import java.io.File

internal suspend fun storedPdfFileNameFromFile(
    context: Context,
    sourceFile: File,
    documentId: String,
    displayName: String?
): String? {
    return PdfResourceManager.copyPdfFileToDocument(context, sourceFile, documentId, displayName)
}
