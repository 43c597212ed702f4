/*
 * Click handler for one file in the files dialog. In multi-select mode it adds or removes the
 * file's id in the shared selectedFiles set. Otherwise it launches filesDialogLoadDocument in the
 * given scope, and that function closes the dialog only after a successful load.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FilesDialogFileClick(
    private val file: WhiteboardFile,
    private val coroutineScope: CoroutineScope,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val selectedFiles: MutableState<Set<String>>,
    private val viewModel: WhiteboardViewModel,
    private val context: Context,
    private val onDismiss: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        if (isMultiSelectMode.value) {
            // 多选模式 - 切换选择状态
            if (selectedFiles.value.contains(file.id)) {
                // A new Set is assigned instead of changing the old one, so the MutableState gets
                // a different value and the UI recomposes.
                selectedFiles.value = selectedFiles.value - file.id
            } else {
                selectedFiles.value = selectedFiles.value + file.id
            }
        } else {
            // 普通模式 - 加载文档
            coroutineScope.launch {
                filesDialogLoadDocument(viewModel, file, context, onDismiss)
            }
        }
    }
}
