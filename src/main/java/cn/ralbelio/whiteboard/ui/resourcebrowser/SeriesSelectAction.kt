package cn.ralbelio.whiteboard.ui.resourcebrowser

/** Reports the given series as selected. */
internal class SeriesSelectAction(
    val onSeriesSelected: (ResourceSeries) -> Unit,
    val item: ResourceSeries,
) : () -> Unit {
    override fun invoke() {
        // The series is captured at construction, so later list changes don't alter the reported
        // series.
        onSeriesSelected(item)
    }
}
