package cn.ralbelio.whiteboard.ui.resourcebrowser

/** Reports the given page as selected. */
internal class DocumentPageSelectAction(
    val onPageSelected: (ResourcePage) -> Unit,
    val page: ResourcePage,
) : () -> Unit {
    override fun invoke() {
        // The page is captured at construction, so later list changes don't alter the reported
        // page.
        onPageSelected(page)
    }
}
