package cn.ralbelio.whiteboard.ui.imageviewer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Renders one whole sub-group as a single list entry and hands the layout of its items to
 * SubGroupSection.
 */
private class SubGroupSectionItem(
    private val subGroup: String,
    private val items: List<UnifiedImageItem>,
    private val onImageClicked: (UnifiedImageItem) -> Unit,
    private val viewModel: ImageBrowserViewModel
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override operator fun LazyItemScope.invoke() {
        SubGroupSection(
            subGroup = subGroup,
            items = items,
            onImageClicked = onImageClicked,
            viewModel = viewModel
        )
    }
}
