package cn.ralbelio.whiteboard.ui.resourcebrowser

/** 门户网格下按索引取 item 内容类型的函数。 */
private class PortalItemContentType(
    private val contentType: (DiscoverPortal) -> Any?,
    private val items: List<DiscoverPortal>,
) : (Int) -> Any? {
    /**
     * The type comes from the portal, not its position; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
