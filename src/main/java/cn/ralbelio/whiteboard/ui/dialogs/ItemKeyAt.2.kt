package cn.ralbelio.whiteboard.ui.dialogs

/**
 * Turns a per-item key function into an index lookup. The index must be in range.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
