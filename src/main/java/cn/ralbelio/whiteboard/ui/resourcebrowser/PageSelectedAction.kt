/*
 * Click handler that passes the captured page to onPageSelected when invoked.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

internal class PageSelectedAction(
    private val onPageSelected: (ResourcePage) -> Unit,
    private val page: ResourcePage
) : () -> Unit {
    override fun invoke() = onPageSelected(page)
}
