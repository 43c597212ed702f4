/*
 * Commits a movable image to the canvas. In a connected session where this client is not a viewer,
 * it first broadcasts the image's state with stableAnchor set. The canvas apply still runs when
 * the id has no state or the broadcast is skipped.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context

import androidx.compose.runtime.State

import cn.ralbelio.whiteboard.realtime.CollabRole
import cn.ralbelio.whiteboard.realtime.CollaborationManager
import cn.ralbelio.whiteboard.realtime.CollaborationUiState
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

internal suspend fun applyMovableImageToCanvas(
    toolsViewModel: ToolsViewModel,
    imageId: String,
    collaborationManager: CollaborationManager,
    canvasViewModel: CanvasViewModel,
    context: Context,
    collaborationState: State<CollaborationUiState>
) {
    // Fetched before the apply, so collaborators receive the state as it was before the commit.
    val latestImageState = toolsViewModel.getMovableImageState(imageId)
    if (latestImageState != null &&
        collaborationState.value.isConnected &&
        collaborationState.value.role != CollabRole.VIEWER
    ) {
        collaborationManager.onLocalImageLocked(latestImageState.copy(stableAnchor = true))
    }
    toolsViewModel.applyImageToCanvas(imageId, canvasViewModel, context)
}
