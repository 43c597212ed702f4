package cn.ralbelio.whiteboard.ui.resourcebrowser

/** Uses the series id as the grid key. */
internal object SeriesIdKey : (ResourceSeries) -> Any? {
    /**
     * Series ids must be unique, because duplicate grid keys make the grid throw.
     */
    override fun invoke(series: ResourceSeries) = series.id
}
