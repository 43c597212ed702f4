/*
 * Lists the five possible outcomes of a PDF import attempt.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

enum class PdfImportResult {
    IMPORTED_NEW,
    OPENED_EXISTING,
    CANCELLED,
    IMPORT_FAILED,
    OPEN_EXISTING_FAILED;

    /**
     * True only for IMPORTED_NEW and OPENED_EXISTING, so CANCELLED also counts as not successful.
     */
    val isSuccess: Boolean
        get() = this == IMPORTED_NEW || this == OPENED_EXISTING
}
