/*
 * Brings the view model's custom system tools in line with an edited list. Each non-null entry is
 * first passed to addCustomSystemTool, then every non-null tool currently held in state but
 * missing from the edited list is removed. Any exception is logged rather than propagated.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import android.util.Log
import androidx.compose.runtime.State
import cn.ralbelio.whiteboard.ui.tools.data.ToolListsState
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

class CustomSystemToolsUpdater(
    private val viewModel: ToolsViewModel,
    private val context: Context,
    private val toolListsState: State<ToolListsState>
) : (List<ToolType?>) -> Unit {
    override fun invoke(updatedSystemTools: List<ToolType?>) {
        try {
            // Add system tools first
            updatedSystemTools.forEach { tool ->
                tool?.let { viewModel.addCustomSystemTool(it, context) }
            }
            // Then remove system tools
            val currentSystem = toolListsState.value.customSystemTools
            // Null entries are skipped in both lists; for example, current [A, B] and updated [B,
            // C] calls add for B and C, then removes A.
            currentSystem.forEach { tool ->
                if (tool != null && tool !in updatedSystemTools) {
                    viewModel.removeCustomSystemTool(tool, context)
                }
            }
        } catch (e: Exception) {
            Log.e("Shortcutbar", "Error updating system tools", e)
        }
    }
}
