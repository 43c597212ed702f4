/*
 * Returns a click handler that toggles the tool's type in or out of the selected list, then stores
 * and reports the new list.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

private fun SystemToolClick(
    systemSelected: MutableState<List<ToolType>>,
    tool: Tool,
    onSystemToolsUpdated: (List<ToolType>) -> Unit
): () -> Unit = {
    val currentList = systemSelected.value.toMutableList()
    if (currentList.contains(tool.type)) {
        // Removes only the first matching entry.
        currentList.remove(tool.type)
    } else {
        currentList.add(tool.type)
    }
    systemSelected.value = currentList
    onSystemToolsUpdated(currentList)
}
