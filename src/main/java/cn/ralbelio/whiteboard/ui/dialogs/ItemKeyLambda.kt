/*
 * Turns a grid index into the key of the item at that index in items.
 */
package cn.ralbelio.whiteboard.ui.dialogs

internal class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
