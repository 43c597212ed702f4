package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.tools.data.Tool

/**
 * Binds one tool to the select callback so each cell's click selects its own tool.
 */
private class SelectToolAction(
    private val selectTool: (Tool) -> Unit,
    private val tool: Tool,
) : () -> Unit {
    override fun invoke() {
        selectTool(tool)
    }
}
