/*
 * Maps an index to a key made from that tool's type name.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.tools.data.Tool

private fun ToolCategoryIndexKey(toolsInCategory: List<Tool>): (Int) -> Any = { index ->
    "tool_${toolsInCategory[index].type.name}"
}
