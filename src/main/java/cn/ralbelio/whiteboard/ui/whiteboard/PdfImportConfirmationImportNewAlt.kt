/*
 * Builds a second click handler that also reports the import-new choice.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

internal fun pdfImportImportNewAltAction(
    onChoice: (PdfImportConfirmationChoice) -> Unit
): () -> Unit = {
    onChoice(PdfImportConfirmationChoice.IMPORT_NEW)
}
