package cn.ralbelio.whiteboard.ui.resourcebrowser

private fun loadSeriesThenBy(
    comparator: Comparator<ResourceSeries>,
): Comparator<ResourceSeries> = Comparator { left, right ->
        val primary = comparator.compare(left, right)
        // Title decides order only when the given comparator reports a tie.
        if (primary != 0) primary else compareValues(left.title, right.title)
    }
