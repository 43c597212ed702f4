/*
 * Turns a text preview into a locked image on the canvas and, when this device can edit in a
 * connected session, announces the lock to collaborators.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

import cn.ralbelio.whiteboard.realtime.CollabRole
import cn.ralbelio.whiteboard.realtime.CollaborationManager
import cn.ralbelio.whiteboard.realtime.CollaborationUiState
import cn.ralbelio.whiteboard.ui.texteditor.TextPreviewSnapshot
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

/**
 * Locks the text preview as an image; [screenToWorld] maps the preview's screen position
 * into canvas world coordinates.
 */
suspend fun lockTextAsImageAction(
    toolsViewModel: ToolsViewModel,
    id: String,
    context: Context,
    isInfiniteCanvasMode: Boolean,
    safeScale: Float,
    preview: TextPreviewSnapshot,
    collaborationManager: CollaborationManager,
    screenToWorld: (Offset) -> Offset,
    collaborationState: State<CollaborationUiState>
) {
    // Outside infinite-canvas mode the scale is fixed at 1, so a safeScale of 2 only takes effect
    // when isInfiniteCanvasMode is true.
    val effectiveCanvasScale = if (isInfiniteCanvasMode) safeScale else 1f
    val worldPreview = preview.copy(
        position = screenToWorld(preview.position)
    )
    // A null result from the view model ends the action early, so nothing is sent to
    // collaborators.
    val lockedState = toolsViewModel.lockTextStateAsImage(
        id = id,
        context = context,
        canvasScale = effectiveCanvasScale,
        preview = worldPreview
    ) ?: return
    // Viewers and disconnected sessions keep the lock local.
    if (collaborationState.value.isConnected &&
        collaborationState.value.role != CollabRole.VIEWER
    ) {
        collaborationManager.onLocalImageLocked(lockedState)
    }
}
