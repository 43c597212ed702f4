package cn.ralbelio.whiteboard.ui.resourcebrowser

/**
 * 门户网格列表项的 key 函数。
 */
private object PortalIdKey : (DiscoverPortal) -> Any? {
    /**
     * Lazy grids reject duplicate keys, so each portal id must be unique.
     */
    override fun invoke(portal: DiscoverPortal): Any? = portal.id
}
