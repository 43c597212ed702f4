/*
 * Maps a Tool to the name of its type, ignoring the Tool's other properties.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.tools.data.Tool

private object ToolNameSelector : (Tool) -> String {
    override fun invoke(tool: Tool): String = tool.type.name
}
