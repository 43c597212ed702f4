/*
 * Handles a tap on a background tool. A Pro tool picked without Pro access opens the upgrade
 * dialog and leaves the background tools showing. Any other tool goes to
 * ToolsViewModel.handleBackgroundSelection with actions for the kid sketching browser, the papers
 * browser and the tactical board. After that call, the background tools close and trial access is
 * used.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.dialogs.MoreOption
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import kotlinx.coroutines.CoroutineScope

class BackgroundSelectionHandler(
    private val proViewModel: ProViewModel,
    private val onOptionSelected: (MoreOption) -> Unit,
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
    private val whiteboardViewModel: WhiteboardViewModel,
    private val backgroundViewModel: BackgroundViewModel,
    private val imageSelectionCallback: ImageSelectionCallback,
    private val coroutineScope: CoroutineScope,
    private val showTacticalboard: MutableState<Boolean>,
    private val showBGTools: MutableState<Boolean>
) : (Tool) -> Unit {
    override fun invoke(tool: Tool) {
        // Check if tool is available for free users or if user has Pro
        if (!tool.free && !proViewModel.canUseProFeatures()) {
            // Show upgrade dialog
            onOptionSelected(MoreOption.UPGRADE_TO_PRO)
        } else {
            toolsViewModel.handleBackgroundSelection(
                context,
                tool.type,
                whiteboardViewModel,
                backgroundViewModel,
                imageSelectionCallback,
                ShowKidSketchingBrowserAction(toolsViewModel),
                ShowPapersBrowserAction(toolsViewModel),
                ShowTacticalboardAction(showTacticalboard),
                coroutineScope
            )
            showBGTools.value = false
            // Runs on every accepted selection, free tools included; the upgrade branch never
            // reaches it.
            proViewModel.useTrialAccess()
        }
    }
}
