/*
 * Maps a grid index to contentType of the item at that index.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

class SeriesContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
