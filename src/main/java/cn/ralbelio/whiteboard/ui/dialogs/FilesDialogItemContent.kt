/*
 * Renders one cell of the files grid as a fixed 120×180 dp box holding a FileGridItem for the file
 * at the given index. The selection mode and the selected ids are shared MutableState values. The
 * same objects are handed to FilesDialogFileClick, so a tap on one cell can change what every cell
 * shows. Long presses go to FileItemLongClickAction with the same scope and view model.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyGridItemScope.FilesDialogItemContent(
    index: Int,
    items: List<WhiteboardFile>,
    isMultiSelectMode: MutableState<Boolean>,
    selectedFiles: MutableState<Set<String>>,
    coroutineScope: CoroutineScope,
    viewModel: WhiteboardViewModel,
    context: Context,
    onDismiss: () -> Unit,
) {
    // Index must lie within items, since the list is indexed directly and an out-of-range index
    // throws.
    val item = items[index]
    Box(
        modifier = Modifier
            .size(120.dp, 180.dp)
            .padding(2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Recompose the cell whenever the file's selection state or the selection mode changes
        key(item.id, isMultiSelectMode.value, selectedFiles.value.contains(item.id)) {
            // isSelected uses the same contains check as the key. As a result, the flag shown and
            // the key that forces recomposition agree.
            FileGridItem(
                file = item,
                isSelected = selectedFiles.value.contains(item.id),
                isMultiSelectMode = isMultiSelectMode.value,
                onClick = FilesDialogFileClick(
                    file = item,
                    coroutineScope = coroutineScope,
                    isMultiSelectMode = isMultiSelectMode,
                    selectedFiles = selectedFiles,
                    viewModel = viewModel,
                    context = context,
                    onDismiss = onDismiss,
                ),
                onLongClick = FileItemLongClickAction(coroutineScope, viewModel),
            )
        }
    }
}
