/*
 * Locks an image by id, then shares the locked state in a connected session unless this client is
 * a viewer.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import androidx.compose.runtime.State

import cn.ralbelio.whiteboard.realtime.CollabRole
import cn.ralbelio.whiteboard.realtime.CollaborationManager
import cn.ralbelio.whiteboard.realtime.CollaborationUiState
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

/**
 * 锁定插入素材状态并把它广播给协作成员。
 */
internal suspend fun lockAndNotifyImage(
    toolsViewModel: ToolsViewModel,
    imageId: String,
    collaborationManager: CollaborationManager,
    collaborationState: State<CollaborationUiState>
) {
    // A null result ends the call before any broadcast.
    val lockedState = toolsViewModel.lockImageState(imageId) ?: return
    // Viewers and offline clients keep the lock local.
    if (collaborationState.value.isConnected && collaborationState.value.role != CollabRole.VIEWER) {
        collaborationManager.onLocalImageLocked(lockedState)
    }
}
