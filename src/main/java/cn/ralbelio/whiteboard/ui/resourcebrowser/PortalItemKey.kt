package cn.ralbelio.whiteboard.ui.resourcebrowser

/**
 * 门户网格下按索引取 item 稳定键的函数。
 */
private class PortalItemKey(
    private val key: (DiscoverPortal) -> Any?,
    private val items: List<DiscoverPortal>,
) : (Int) -> Any? {
    /**
     * Maps a grid index to its portal's key; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
