/*
 * Supplies a single shared callback that accepts a tool list and ignores it.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.tools.data.ToolType

private object NoOpSelectionCallback : (List<ToolType>) -> Unit {
    override fun invoke(tools: List<ToolType>) {
        // no-op
    }
}
