package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.ui.dialogs.MoreOption
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolConfig

/**
 * Handles a tool tap. A non-free tool opens the upgrade option unless the user has Pro or it is
 * the configured primary tool.
 */
class ToolSelectionHandler(
    private val proViewModel: ProViewModel,
    private val onOptionSelected: (MoreOption) -> Unit,
    private val currentPage: WhiteboardPage?,
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
    private val imageSelectionCallback: ImageSelectionCallback,
    private val toolConfig: State<ToolConfig>,
    private val showAllTools: MutableState<Boolean>
) : (Tool) -> Unit {
    override fun invoke(tool: Tool) {
        try {
            // The configured primary tool stays available for free users
            val isPrimaryTool = toolConfig.value.primaryTool == tool.type

            // Check if tool is available for free users or if user has Pro
            if (!tool.free && !proViewModel.canUseProFeatures() && !isPrimaryTool) {
                // Show upgrade dialog
                onOptionSelected(MoreOption.UPGRADE_TO_PRO)
            } else {
                // With no current page, Size.Zero is passed and the tool is still set.
                val pageSize = currentPage?.let { page -> Size(page.width, page.height) } ?: Size.Zero
                toolsViewModel.setCurrentTool(context, pageSize, tool.type, imageSelectionCallback)
                // Called on every accepted tap, free tools included, after the tool is set. The
                // upgrade path never reaches it.
                proViewModel.useTrialAccess()
                showAllTools.value = false
            }
        } catch (e: Exception) {
            Log.e("Shortcutbar", "Error selecting tool", e)
        }
    }
}
