/*
 * Handles a tool picked from the tactical board by forwarding its type to
 * ToolsViewModel.handleBackgroundSelection with the tactical browser and board actions, then
 * hiding the tactical board. Unlike BackgroundSelectionHandler, it has no Pro check and never uses
 * trial access.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import kotlinx.coroutines.CoroutineScope

class TacticalToolHandler(
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
    private val whiteboardViewModel: WhiteboardViewModel,
    private val backgroundViewModel: BackgroundViewModel,
    private val imageSelectionCallback: ImageSelectionCallback,
    private val coroutineScope: CoroutineScope,
    private val showTacticalboard: MutableState<Boolean>
) : (Tool) -> Unit {
    override fun invoke(tool: Tool) {
        toolsViewModel.handleBackgroundSelection(
            context,
            tool.type,
            whiteboardViewModel,
            backgroundViewModel,
            imageSelectionCallback,
            TacticalKidSketchingBrowserAction(
                toolsViewModel
            ),
            TacticalPapersBrowserAction(toolsViewModel),
            TacticalShowTacticalboardAction(
                showTacticalboard
            ),
            coroutineScope
        )
        // The flag is cleared on every call, whatever the tool type, once
        // handleBackgroundSelection has returned.
        showTacticalboard.value = false
    }
}
