package cn.ralbelio.whiteboard.ui.imageviewer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Renders the grid cell for items[index]; the click lambda captures that item rather than the
 * index.
 */
private class SubGroupItemContent(
    private val items: List<UnifiedImageItem>,
    private val onImageClicked: (UnifiedImageItem) -> Unit,
    private val viewModel: ImageBrowserViewModel
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override operator fun LazyGridItemScope.invoke(
        index: Int
    ) {
        val item = items[index]
        ImageItem(
            item = item,
            onClick = { onImageClicked(item) },
            viewModel = viewModel
        )
    }
}
