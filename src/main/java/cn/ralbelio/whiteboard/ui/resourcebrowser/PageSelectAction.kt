/*
 * Binds one page to its selection callback as a no-argument function, so each invocation reports
 * that same page.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

/** 缓存页面 click handler，避免每次重组创建新 lambda。 */
internal class PageSelectAction(
    private val onPageSelected: (ResourcePage) -> Unit,
    private val page: ResourcePage,
) : () -> Unit {
    override fun invoke() {
        onPageSelected(page)
    }
}
