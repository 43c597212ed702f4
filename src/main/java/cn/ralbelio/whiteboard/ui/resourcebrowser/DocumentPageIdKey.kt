package cn.ralbelio.whiteboard.ui.resourcebrowser

/** Uses the page id as the list key. */
internal object DocumentPageIdKey : (ResourcePage) -> Any? {
    override fun invoke(page: ResourcePage): Any? {
        // Ids must be unique within the list, because duplicate keys make the lazy list throw.
        return page.id
    }
}
