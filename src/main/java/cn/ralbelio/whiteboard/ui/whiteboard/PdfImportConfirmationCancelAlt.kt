/*
 * Builds a second click handler that also reports the cancel choice.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

internal fun pdfImportCancelAltAction(
    onChoice: (PdfImportConfirmationChoice) -> Unit
): () -> Unit = {
    onChoice(PdfImportConfirmationChoice.CANCEL)
}
