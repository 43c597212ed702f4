package cn.ralbelio.whiteboard.ui.resourcebrowser

/** Maps a grid index to the key of the series at that index. */
internal class IndexedSeriesKey(
    private val key: (ResourceSeries) -> Any?,
    val items: List<ResourceSeries>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
