/*
 * A key function that uses a page's id as its identity key.
 */
package cn.ralbelio.whiteboard.ui.dialogs

private object PageIdKey : (PageItem) -> Any {
    override fun invoke(item: PageItem): Any = item.id
}
