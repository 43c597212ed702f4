/*
 * Turns a per-tool content-type function into an index lookup; an out-of-range index throws.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.tools.data.Tool

private class ContentTypeOfItem(
    private val contentType: (Tool) -> Any?,
    private val items: List<Tool>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
