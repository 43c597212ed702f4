/*
 * Lists the three choices for confirming a PDF import: import new, open existing, or cancel.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

enum class PdfImportConfirmationChoice {
    IMPORT_NEW,
    OPEN_EXISTING,
    CANCEL
}
