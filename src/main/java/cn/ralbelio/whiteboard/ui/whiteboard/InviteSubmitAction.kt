package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import cn.ralbelio.whiteboard.realtime.CollaborationManager
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Adapts invite submission to a (String) -> Unit callback. The code is joined in a launched
 * coroutine, so invoke never suspends.
 */
private class InviteSubmitAction(
    private val coroutineScope: CoroutineScope,
    private val whiteboardViewModel: WhiteboardViewModel,
    private val context: Context,
    private val canvasViewModel: CanvasViewModel,
    private val collaborationManager: CollaborationManager
) : (String) -> Unit {
    override fun invoke(inviteCode: String) {
        coroutineScope.launch {
            joinInvite(
                inviteCode = inviteCode,
                whiteboardViewModel = whiteboardViewModel,
                context = context,
                canvasViewModel = canvasViewModel,
                collaborationManager = collaborationManager
            )
        }
    }
}
