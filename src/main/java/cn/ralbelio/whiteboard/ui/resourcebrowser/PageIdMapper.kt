/*
 * Key function that uses each ResourcePage's id as its key.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

internal object PageIdMapper : (ResourcePage) -> Any? {
    override fun invoke(page: ResourcePage): Any? = page.id
}
