/*
 * Asks for a new file's title and canvas mode, then hands them to a suspending creation callback
 * through NewFileDialogConfirmAction. The canvas mode is kept between dialogs in a private
 * SharedPreferences boolean. It is read once, when the dialog first composes, and written through
 * the saveCanvasMode lambda, which both chip handlers and the confirm action receive. Title, mode
 * and an in-progress flag live in remembered Compose state. The confirm button is disabled
 * whenever isCreating is true.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Preference key for the last chosen canvas mode, where true means infinite canvas. Load and save
 * must use the same key and the same file name, whiteboard_prefs, or the choice is not found
 * again.
 */
private const val KEY_NEW_FILE_INFINITE_CANVAS = "new_file_infinite_canvas"

/**
 * 上次新建文件时选择的画布模式（默认无限画布）
 */
private fun loadCanvasModePreference(context: Context): Boolean {
    return context.getSharedPreferences("whiteboard_prefs", Context.MODE_PRIVATE)
        .getBoolean(KEY_NEW_FILE_INFINITE_CANVAS, true)
}

private fun saveCanvasModePreference(context: Context, isInfiniteCanvas: Boolean) {
    // apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
    // later load in the same process already sees the new value.
    context.getSharedPreferences("whiteboard_prefs", Context.MODE_PRIVATE)
        .edit().putBoolean(KEY_NEW_FILE_INFINITE_CANVAS, isInfiniteCanvas).apply()
}

/**
 * 新建文件对话框：标题、有限或无限画布；onCreateFile 返回 false 时提示错误，成功时由调用方关闭
 */
@Composable
fun NewFileDialog(
    onDismiss: () -> Unit,
    onCreateFile: suspend (String, Boolean) -> Boolean
) {
    // The context is captured by the save lambda and also passed to the confirm action.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The title starts empty each time the dialog enters composition; only the canvas mode carries
    // over between dialogs.
    val title = remember { mutableStateOf("") }
    // The stored mode is read only on first composition. Later recompositions keep the in-memory
    // state even if the stored value changes meanwhile.
    val isInfiniteCanvas = remember { mutableStateOf(loadCanvasModePreference(context)) }
    val isCreating = remember { mutableStateOf(false) }
    // A single lambda bound to this context, so the chips and the confirm action all write the
    // same preference.
    val saveCanvasMode: (Boolean) -> Unit = { saveCanvasModePreference(context, it) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("新建文件") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The field has no label or placeholder. Edits go through
                // NewFileDialogTitleUpdater, which is given the title state.
                OutlinedTextField(
                    value = title.value,
                    onValueChange = NewFileDialogTitleUpdater(title),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The two chips are opposite views of one boolean: this one is selected when
                    // isInfiniteCanvas is true, the next one when it is false.
                    FilterChip(
                        selected = isInfiniteCanvas.value,
                        onClick = NewFileDialogCanvasModeOn(saveCanvasMode, isInfiniteCanvas),
                        label = { Text("无限画布") }
                    )
                    FilterChip(
                        selected = !isInfiniteCanvas.value,
                        onClick = NewFileDialogCanvasModeOff(saveCanvasMode, isInfiniteCanvas),
                        label = { Text("有限画布") }
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    NewFileDialogConfirmAction(
                        coroutineScope,
                        isCreating,
                        saveCanvasMode,
                        onCreateFile,
                        context,
                        isInfiniteCanvas,
                        title,
                    )
                },
                enabled = !isCreating.value
            ) {
                // The button's content is built from the in-progress state.
                NewFileDialogButtonContent(isCreating)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        }
    )
}
