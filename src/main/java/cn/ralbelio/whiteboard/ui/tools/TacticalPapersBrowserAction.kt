/*
 * Opens the ToolsViewModel image browser on the papers source; TacticalToolHandler passes it as an
 * action.
 */
package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.imageviewer.SourceType

class TacticalPapersBrowserAction(
    private val toolsViewModel: ToolsViewModel
) : () -> Unit {
    override fun invoke() {
        toolsViewModel.showImageBrowser(SourceType.PAPERS)
    }
}
