/*
 * Shows one of two confirmation dialogs for a pending PDF import, chosen by whether the request
 * names an existing import. Every button and the dismiss gesture only pass an action built from
 * onChoice.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * PDF 导入确认：已导入过同一来源时可打开已有文档或再导入一份，否则确认导入新文档
 */
@Composable
fun PdfImportConfirmationDialog(
    request: PdfImportConfirmationRequest,
    onChoice: (PdfImportConfirmationChoice) -> Unit
) {
    val existingImport = request.existingImport
    // A non-null existing import selects the three-way dialog; null selects the plain import
    // prompt.
    if (existingImport != null) {
        // Dismissing by tapping outside or pressing back runs the same cancel action as the Cancel
        // button.
        AlertDialog(
            onDismissRequest = pdfImportCancelAction(onChoice),
            title = { Text("已导入过该 PDF") },
            text = { Text("已有文档「${existingImport.title}」来自同一 PDF。") },
            confirmButton = {
                Button(onClick = pdfImportOpenExistingAction(onChoice)) {
                    // The filled confirm button favours reopening the existing document over a
                    // duplicate import.
                    Text("打开已有文档")
                }
            },
            dismissButton = {
                TextButton(onClick = pdfImportImportNewAction(onChoice)) {
                    // Importing again is offered as a secondary text button beside Cancel.
                    Text("导入为新文档")
                }
                TextButton(onClick = pdfImportCancelAction(onChoice)) {
                    Text("取消")
                }
            }
        )
    } else {
        // Here the dismiss gesture and the Cancel button share the Alt cancel action, and the
        // import button uses the Alt import action.
        AlertDialog(
            onDismissRequest = pdfImportCancelAltAction(onChoice),
            title = { Text("导入 PDF") },
            text = { Text("将 PDF 导入为新文档，每页一张。") },
            confirmButton = {
                Button(onClick = pdfImportImportNewAltAction(onChoice)) {
                    Text("导入")
                }
            },
            dismissButton = {
                TextButton(onClick = pdfImportCancelAltAction(onChoice)) {
                    Text("取消")
                }
            }
        )
    }
}
