package cn.ralbelio.whiteboard.ui.resourcebrowser

/** Maps a list index to the key of the page at that index. */
internal class IndexedDocumentPageKey(
    private val key: (ResourcePage) -> Any?,
    val items: List<ResourcePage>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
