package cn.ralbelio.whiteboard.ui.resourcebrowser

/** Gives every page the same (null) content type. */
internal object DocumentPageNoContentType : (ResourcePage) -> Nothing? {
    override fun invoke(page: ResourcePage): Nothing? {
        // Null for every page puts all rows in one shared reuse pool.
        return null
    }
}
