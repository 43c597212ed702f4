/*
 * Joins a room from an invite code that may or may not decode; on success the room's document is
 * prepared and the canvas set before joining.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.widget.Toast
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.realtime.CollabInviteCodec
import cn.ralbelio.whiteboard.realtime.CollaborationManager
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel

internal suspend fun joinInvite(
    inviteCode: String,
    whiteboardViewModel: WhiteboardViewModel,
    context: Context,
    canvasViewModel: CanvasViewModel,
    collaborationManager: CollaborationManager
) {
    val token = inviteCode.trim()
    // A decode failure becomes null here, and the trimmed token is then handed to joinRoom
    // unchanged.
    val decoded = CollabInviteCodec.decode(token).getOrNull()
    if (decoded == null) {
        collaborationManager.joinRoom(token)
        return
    }
    val doc = whiteboardViewModel.prepareCollaborationDocument(decoded.roomId)
    // If preparation fails, a connection-error toast is shown and no join is attempted.
    if (doc == null) {
        Toast.makeText(
            context,
            context.getString(R.string.collab_error_connection),
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    val page = doc.pages.getOrNull(doc.currentPageIndex) ?: doc.pages.firstOrNull()
    page?.let {
        canvasViewModel.setCurrentCanvasContext(context, doc.id, it.id, true)
    }
    // The join uses the trimmed token, not decoded.roomId.
    collaborationManager.joinRoom(token)
}
