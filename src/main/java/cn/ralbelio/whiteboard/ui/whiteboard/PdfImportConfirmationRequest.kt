/*
 * Carries a request id and the matching earlier import, which is null when there is none.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

data class PdfImportConfirmationRequest(
    val requestId: Long,
    val existingImport: PdfImportSourceMatch?
)
