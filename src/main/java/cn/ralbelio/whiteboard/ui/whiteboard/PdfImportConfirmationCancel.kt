/*
 * Builds a click handler that reports the cancel choice to onChoice.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

internal fun pdfImportCancelAction(
    onChoice: (PdfImportConfirmationChoice) -> Unit
): () -> Unit = {
    onChoice(PdfImportConfirmationChoice.CANCEL)
}
