/*
 * Turns a per-page key function into a lookup by index over a given page list.
 */
package cn.ralbelio.whiteboard.ui.dialogs

// 按下标取页项，再求其 key。
private class ItemKeyFunction(
    private val key: (PageItem) -> Any,
    private val items: List<PageItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
