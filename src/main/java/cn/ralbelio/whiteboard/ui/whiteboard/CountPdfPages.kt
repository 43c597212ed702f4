package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.util.PdfResourceManager

import java.io.File

/**
 * 计算PDF页数
 *
 * @param pdfFile PDF文件
 * @return PDF页数
 */
private suspend fun WhiteboardViewModel.countPdfPages(pdfFile: File): Int {
    // Counting is left entirely to PdfResourceManager, and no check is made on the file here.
    return PdfResourceManager.getPdfPageCount(pdfFile)
}
