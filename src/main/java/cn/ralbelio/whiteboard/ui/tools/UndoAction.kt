/*
 * Handles the undo button. Outside collaboration mode it launches canvasViewModel.undo in the
 * supplied scope. In collaboration mode it only shows a short toast and returns.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 撤销操作
 */
@Composable
internal fun rememberUndoAction(
    isCollaborationMode: Boolean,
    context: Context,
    coroutineScope: CoroutineScope,
    canvasViewModel: CanvasViewModel
): () -> Unit {
    // isCollaborationMode is a key, so the lambda is rebuilt when the mode switches and always
    // checks the current value.
    return remember(isCollaborationMode, context, coroutineScope, canvasViewModel) {
        lambda@{
            // 协作模式下不支持撤销
            if (isCollaborationMode) {
                Toast.makeText(
                    context,
                    context.getString(R.string.collab_undo_redo_disabled),
                    Toast.LENGTH_SHORT
                ).show()
                // The labeled return leaves only the lambda, which skips the undo launch.
                return@lambda
            }
            coroutineScope.launch {
                canvasViewModel.undo()
            }
        }
    }
}
