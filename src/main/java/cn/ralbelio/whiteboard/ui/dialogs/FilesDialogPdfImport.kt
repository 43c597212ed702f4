/*
 * Imports a PDF picked in the file manager as a new finite-canvas document. It counts pages first
 * and enforces a free-tier page limit through ProViewModel. It then awaits the view model import
 * and reports the outcome by dismissing the dialog or showing a toast. importPdfInProgress is
 * raised on entry and lowered before each return.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.whiteboard.PdfImportResult
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import cn.ralbelio.whiteboard.util.PdfResourceManager

/**
 * 资料管理：选 PDF 后新建独立 PDF 文档。
 */
internal suspend fun importPdfForFilesDialog(
    context: Context,
    uri: Uri,
    proViewModel: ProViewModel,
    viewModel: WhiteboardViewModel,
    onDismiss: () -> Unit,
    importPdfInProgress: MutableState<Boolean>,
    showProUpgradeDialog: MutableState<Boolean>,
) {
    importPdfInProgress.value = true
    val pageCount = PdfResourceManager.getPdfPageCount(context, uri)
    // A zero or negative count is treated as an unreadable PDF and stops before any import.
    if (pageCount <= 0) {
        importPdfInProgress.value = false
        Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show()
        return
    }
    val maxPages =
        cn.ralbelio.whiteboard.billing.ABTest.ProTriggerParamDefaults.DEFAULT.maxFreePdfImportPageCount
    // For example, with a limit of 20, a 25-page PDF is over the limit and needs pro access, while
    // a 20-page one is not.
    val overFreeLimit = pageCount > maxPages
    if (overFreeLimit && !proViewModel.canUseProFeatures()) {
        importPdfInProgress.value = false
        Toast.makeText(
            context,
            context.getString(R.string.import_pdf_pro_limit_message, maxPages),
            Toast.LENGTH_LONG,
        ).show()
        showProUpgradeDialog.value = true
        return
    }
    val displayName = PdfResourceManager.resolveDisplayName(context, uri)
    // A display name "notes.pdf" gives the title "notes"; a name that is blank after trimming
    // yields null.
    val title = displayName?.substringBeforeLast('.')?.trim()?.takeIf { it.isNotEmpty() }
    val packageBase = fileManagementPdfImportSourceKey(uri)
    val result = viewModel.importPdfAsNewFiniteDocumentAwait(
        context = context,
        uri = uri,
        knownPageCount = pageCount,
        pdfImportSourceKey = packageBase,
        pdfImportSourceTitle = title,
        pdfImportSourceUrl = uri.toString(),
    )
    importPdfInProgress.value = false
    if (result.isSuccess) {
        // Trial access is consumed only for imports over the free limit, and only once they
        // succeed.
        if (overFreeLimit) {
            proViewModel.useTrialAccess()
        }
        onDismiss()
    } else if (result == PdfImportResult.OPEN_EXISTING_FAILED) {
        Toast.makeText(context, context.getString(R.string.resource_pdf_open_existing_failed), Toast.LENGTH_SHORT).show()
    } else if (result == PdfImportResult.IMPORT_FAILED) {
        Toast.makeText(context, context.getString(R.string.import_pdf_failed), Toast.LENGTH_SHORT).show()
    }
}
