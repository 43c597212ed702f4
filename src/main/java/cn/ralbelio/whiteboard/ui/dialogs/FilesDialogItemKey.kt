/*
 * Turns a key function that takes an item into one that takes an index, by reading items[index].
 */
package cn.ralbelio.whiteboard.ui.dialogs

class FilesDialogItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
