package cn.ralbelio.whiteboard.ui.resourcebrowser

/**
 * Orders series by ascending sortOrder alone; equal values compare as ties.
 */
private val loadSeriesCompareBy: Comparator<ResourceSeries> =
    compareBy<ResourceSeries> { it.sortOrder }
