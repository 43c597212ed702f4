/*
 * Applies an edited custom tool list to the view model. Every non-null entry is added at the same
 * given position, then each non-null tool held in state but absent from the edited list is
 * removed. Exceptions are logged, not thrown.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import android.util.Log
import androidx.compose.runtime.State
import cn.ralbelio.whiteboard.ui.tools.data.ToolListsState
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

class CustomToolsUpdater(
    private val viewModel: ToolsViewModel,
    private val context: Context,
    private val toolListsState: State<ToolListsState>
) : (List<ToolType?>, Int) -> Unit {
    override fun invoke(updatedTools: List<ToolType?>, position: Int) {
        try {
            // Add tools first
            updatedTools.forEach { tool ->
                tool?.let { viewModel.addCustomTool(it, position, context) }
            }
            // Then remove tools
            val currentCustom = toolListsState.value.customTools
            // For example, current [A, B], updated [B, null, C] and position 2 adds B and C at 2,
            // then removes A.
            currentCustom.forEach { tool ->
                if (tool != null && tool !in updatedTools) {
                    viewModel.removeCustomTool(tool, context)
                }
            }
        } catch (e: Exception) {
            Log.e("Shortcutbar", "Error updating tools", e)
        }
    }
}
