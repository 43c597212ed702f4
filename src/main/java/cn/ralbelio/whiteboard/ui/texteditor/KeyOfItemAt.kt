package cn.ralbelio.whiteboard.ui.texteditor

// Resolves a lazy-list index to the key of the item at that position.
class KeyOfItemAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
