/*
 * Opens the ToolsViewModel image browser on the kid sketching source; TacticalToolHandler passes
 * it as an action.
 */
package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.imageviewer.SourceType

class TacticalKidSketchingBrowserAction(
    private val toolsViewModel: ToolsViewModel
) : () -> Unit {
    override fun invoke() {
        toolsViewModel.showImageBrowser(SourceType.KID_SKETCHING)
    }
}
