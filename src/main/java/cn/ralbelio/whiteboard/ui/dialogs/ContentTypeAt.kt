/*
 * Turns a per-tool content-type function into an index lookup over items; the index must lie
 * within items.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.tools.data.Tool

private class ContentTypeAt(
    private val contentType: (Tool) -> Any?,
    private val items: List<Tool>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
