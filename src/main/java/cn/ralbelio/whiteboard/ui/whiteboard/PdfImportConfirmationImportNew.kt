/*
 * Builds a click handler that reports the import-new choice to onChoice.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

internal fun pdfImportImportNewAction(
    onChoice: (PdfImportConfirmationChoice) -> Unit
): () -> Unit = {
    onChoice(PdfImportConfirmationChoice.IMPORT_NEW)
}
