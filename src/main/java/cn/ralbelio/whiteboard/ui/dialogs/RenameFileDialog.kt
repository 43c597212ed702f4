/*
 * Edits a file name in an alert dialog and hands the typed text to RenameFileDialogConfirm along
 * with onConfirm; closing is left to the caller's callbacks.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * 文件重命名对话框：输入框以当前名称开头，确认时跳过空白名称
 */
@Composable
fun RenameFileDialog(
    currentFileName: String,
    onDismissRequest: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Seeded once from currentFileName. Because remember has no key, a new name passed while the
    // dialog stays open does not replace the user's text.
    val newName = remember { mutableStateOf(currentFileName) }
    // The field and the confirm handler share newName, so confirm sees the latest typed text.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("文件改名") },
        text = {
            OutlinedTextField(
                value = newName.value,
                onValueChange = RenameFileDialogNameUpdater(newName),
                singleLine = true
            )
        },
        confirmButton = {
            Button(onClick = RenameFileDialogConfirm(onConfirm, newName)) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text("取消")
            }
        }
    )
}
