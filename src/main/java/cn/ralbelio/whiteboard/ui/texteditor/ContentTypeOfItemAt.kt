package cn.ralbelio.whiteboard.ui.texteditor

// Resolves a lazy-list index to the content type of the item at that position.
class ContentTypeOfItemAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
