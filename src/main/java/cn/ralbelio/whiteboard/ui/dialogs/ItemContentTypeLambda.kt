/*
 * Turns a grid index into the content type of the item at that index in items.
 */
package cn.ralbelio.whiteboard.ui.dialogs

internal class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
