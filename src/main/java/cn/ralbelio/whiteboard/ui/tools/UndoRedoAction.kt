/*
 * Click handler that blocks redo in collaboration mode with a short toast, and otherwise launches
 * a coroutine that calls redo on the canvas view model.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import android.widget.Toast
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 重做 onClick — 协作模式下 Toast 提示，否则协程调 canvasViewModel.redo()。 */
class UndoRedoAction(
    private val isCollaborationMode: Boolean,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val canvasViewModel: CanvasViewModel,
) : () -> Unit {
    override fun invoke() {
        // The mode is fixed when the handler is built, so a mode change needs a new instance.
        if (isCollaborationMode) {
            Toast.makeText(
                context, context.getString(R.string.collab_undo_redo_disabled), Toast.LENGTH_SHORT,
            ).show()
        } else {
            // launch returns at once; redo runs later in the given scope.
            coroutineScope.launch { canvasViewModel.redo() }
        }
    }
}
