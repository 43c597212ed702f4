/*
 * Draws one series cell of a lazy grid by index, showing the item in SeriesCard with a click
 * action remembered per callback and series.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SeriesGridItem(
    private val items: List<Any?>,
    private val onSeriesSelected: (ResourceSeries) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Items must be ResourceSeries here; any other item makes the cast throw.
        val series = items[index] as ResourceSeries
        SeriesCard(
            series = series,
            onClick = remember(onSeriesSelected, series) { SeriesSelectAction(onSeriesSelected, series) }
        )
    }
}
