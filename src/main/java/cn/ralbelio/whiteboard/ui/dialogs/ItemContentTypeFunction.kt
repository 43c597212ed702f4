/*
 * Turns a per-page content-type function into a lookup by index over a fixed list of pages.
 */
package cn.ralbelio.whiteboard.ui.dialogs

// 按下标取页项，再求其内容类型。
private class ItemContentTypeFunction(
    private val contentType: (PageItem) -> Any?,
    private val items: List<PageItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
