/*
 * Maps a list index to a string key made from that system tool's type name.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.tools.data.Tool

private fun SystemToolIndexKey(systemToolList: List<Tool>): (Int) -> Any = { index ->
    "system_tool_${systemToolList[index].type.name}"
}
