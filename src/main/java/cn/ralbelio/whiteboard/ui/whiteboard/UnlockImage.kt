/*
 * Unlocks an image's state by its id through the tools view model, without any collaboration
 * broadcast.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

internal suspend fun unlockImage(
    toolsViewModel: ToolsViewModel,
    imageState: ImageEditorState
) {
    toolsViewModel.unlockImageState(imageState.id)
}
