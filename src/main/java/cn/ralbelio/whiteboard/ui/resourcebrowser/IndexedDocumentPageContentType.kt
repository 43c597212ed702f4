package cn.ralbelio.whiteboard.ui.resourcebrowser

/** Maps a list index to the content type of the page at that index. */
internal class IndexedDocumentPageContentType(
    private val contentType: (ResourcePage) -> Any?,
    val items: List<ResourcePage>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
