/*
 * Opens the ToolsViewModel image browser on the papers source; BackgroundSelectionHandler passes
 * it along.
 */
package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.imageviewer.SourceType

class ShowPapersBrowserAction(
    private val toolsViewModel: ToolsViewModel
) : () -> Unit {
    override fun invoke() {
        toolsViewModel.showImageBrowser(SourceType.PAPERS)
    }
}
