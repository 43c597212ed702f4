/*
 * Suspends to read a PDF file's page count from PdfResourceManager, or null.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.util.PdfResourceManager

import java.io.File

internal suspend fun pdfFilePageCount(pdfFile: File): Int? {
    return PdfResourceManager.getPdfPageCount(pdfFile)
}
