package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.ralbelio.whiteboard.ui.dialogs.MoreOption
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolConfig

class ToolSelectionHandler(
    private val proViewModel: ProViewModel,
    private val onOptionSelected: (MoreOption) -> Unit,
    private val viewModel: ToolsViewModel,
    private val context: Context,
    private val pageSize: Long,
    private val imageSelectionCallback: ImageSelectionCallback,
    private val toolConfigState: State<ToolConfig>,
    private val showAllToolsState: MutableState<Boolean>
) : (Tool) -> Unit {
    override fun invoke(tool: Tool) {
        try {
            // A paid tool without pro access is still allowed when it is the configured primary
            // tool. Any other paid tool is refused.
            val canSelectTool = if (!tool.free && !proViewModel.canUseProFeatures()) {
                val toolConfig = toolConfigState.value
                toolConfig.primaryTool == tool.type
            } else true

            if (!canSelectTool) {
                onOptionSelected(MoreOption.UPGRADE_TO_PRO)
                return
            }

            viewModel.setCurrentTool(context, pageSize, tool.type, imageSelectionCallback)
            // Trial access is used only after a tool is actually set. The upgrade path never
            // reaches it.
            proViewModel.useTrialAccess()
            showAllToolsState.value = false
        } catch (e: Exception) {
            Log.e("Shortcutbar", "Error selecting tool", e)
        }
    }
}
