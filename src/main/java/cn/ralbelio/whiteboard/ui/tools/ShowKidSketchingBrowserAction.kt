/*
 * Opens the ToolsViewModel image browser on the kid sketching source; BackgroundSelectionHandler
 * passes it to handleBackgroundSelection.
 */
package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.imageviewer.SourceType

class ShowKidSketchingBrowserAction(
    private val toolsViewModel: ToolsViewModel
) : () -> Unit {
    override fun invoke() {
        toolsViewModel.showImageBrowser(SourceType.KID_SKETCHING)
    }
}
