package cn.ralbelio.whiteboard.ui.resourcebrowser

/** Gives every series the same (null) content type. */
internal object SeriesNoContentType : (ResourceSeries) -> Nothing? {
    override fun invoke(series: ResourceSeries): Nothing? {
        // Null for every series puts all cells in one shared reuse pool.
        return null
    }
}
