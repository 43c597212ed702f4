package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import androidx.compose.runtime.State
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.realtime.CollaborationManager
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Adapts room creation to a () -> Unit click callback. The suspend work runs in coroutineScope, so
 * the caller returns at once.
 */
private class CreateRoomAction(
    private val coroutineScope: CoroutineScope,
    private val whiteboardViewModel: WhiteboardViewModel,
    private val toolsViewModel: ToolsViewModel,
    private val collaborationManager: CollaborationManager,
    private val currentDocument: State<WhiteboardDocument?>,
    private val canvasViewModel: CanvasViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Each call launches a separate coroutine. Repeated calls are not deduplicated.
        coroutineScope.launch {
            createCollaborationRoom(
                whiteboardViewModel = whiteboardViewModel,
                toolsViewModel = toolsViewModel,
                collaborationManager = collaborationManager,
                currentDocument = currentDocument,
                canvasViewModel = canvasViewModel,
                context = context
            )
        }
    }
}
