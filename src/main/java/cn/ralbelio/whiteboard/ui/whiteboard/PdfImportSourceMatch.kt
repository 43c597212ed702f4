/*
 * Identifies an existing document by its id, together with its title.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

data class PdfImportSourceMatch(
    val documentId: String,
    val title: String
)
