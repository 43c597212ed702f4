package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.tools.data.Tool

/**
 * Binds one tool to selectTool, giving a no-argument click handler.
 */
private class SelectToolAction(
    private val selectTool: (Tool) -> Unit,
    private val tool: Tool,
) : () -> Unit {
    override fun invoke() {
        selectTool(tool)
    }
}
