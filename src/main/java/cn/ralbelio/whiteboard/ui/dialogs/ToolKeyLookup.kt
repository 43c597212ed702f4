/*
 * Turns a per-tool key function into an index lookup over the captured tools.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.tools.data.Tool

private class ToolKeyLookup(
    private val key: (Tool) -> Any,
    private val items: List<Tool>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
