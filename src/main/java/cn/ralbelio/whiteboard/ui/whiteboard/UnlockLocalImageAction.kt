/*
 * Unlocks an image by first telling the collaboration manager, then removing that image's state
 * from the tools view model.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.realtime.CollaborationManager
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

suspend fun unlockLocalImageAction(
    collaborationManager: CollaborationManager,
    id: String,
    toolsViewModel: ToolsViewModel
) {
    collaborationManager.onLocalImageUnlocked(id)
    toolsViewModel.removeImageState(id)
}
