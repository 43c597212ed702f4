package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.tools.data.Tool

/**
 * Grid keys must be unique, so each tool type may appear only once in the list. A UI-testable
 * identifier derived from the stable tool type.
 */
private object ToolKey : (Tool) -> String {
    override fun invoke(it: Tool): String {
        return "tool_${it.type.name}"
    }
}
