/*
 * Starts a new collaboration room. A document is prepared with no room id, and the canvas is
 * pointed at its current page. A room id and any starting image overlays are then chosen and
 * passed to createRoom.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import androidx.compose.runtime.State
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.realtime.CollaborationManager
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import java.util.UUID

internal suspend fun createCollaborationRoom(
    whiteboardViewModel: WhiteboardViewModel,
    toolsViewModel: ToolsViewModel,
    collaborationManager: CollaborationManager,
    currentDocument: State<WhiteboardDocument?>,
    canvasViewModel: CanvasViewModel,
    context: Context
) {
    val localDoc = currentDocument.value
    // The id is read before preparation, so the check below compares against the document that was
    // open when the call began.
    val localRoomId = localDoc?.id
    
    val doc = whiteboardViewModel.prepareCollaborationDocument(null)
    if (doc != null) {
        // An out-of-range currentPageIndex falls back to the first page, and with no pages the
        // canvas context is left unchanged.
        val page = doc.pages.getOrNull(doc.currentPageIndex) ?: doc.pages.firstOrNull()
        page?.let {
            canvasViewModel.setCurrentCanvasContext(context, doc.id, it.id, true)
        }
    }
    // The room id comes from the prepared document, then from the current document read again, and
    // is a random UUID only when both are null.
    val roomId = doc?.id ?: currentDocument.value?.id ?: UUID.randomUUID().toString()
    // Only pass images when we are actually using the local document as the collaboration room base.
    val initialImages = if (doc != null && doc.id == localRoomId) {
        toolsViewModel.snapshotExportImageOverlays()
    } else {
        emptyList()
    }
    
    collaborationManager.createRoom(
        roomId,
        initialImages
    )
}
