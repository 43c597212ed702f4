package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.tools.data.Tool

/**
 * Maps a list index to that tool's key; index must be within items. Turns a per-item key function
 * into an index lookup.
 */
private class ItemKeyAt(
    private val key: (Tool) -> Any,
    private val items: List<Tool>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
