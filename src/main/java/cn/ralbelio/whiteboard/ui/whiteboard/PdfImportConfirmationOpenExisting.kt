/*
 * Builds a click handler that reports the open-existing choice to onChoice.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

internal fun pdfImportOpenExistingAction(
    onChoice: (PdfImportConfirmationChoice) -> Unit
): () -> Unit = {
    onChoice(PdfImportConfirmationChoice.OPEN_EXISTING)
}
