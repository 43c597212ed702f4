/*
 * Draws one cell of a lazy page grid by finding the page at the given index and showing it as a
 * PageGridItem inside a fixed-size box. In multi-select mode a click adds the page to the shared
 * selection list or removes it. Otherwise a click asks the view model, inside the coroutine scope,
 * to switch to that page, and then calls onDismiss. Selection state is read from and written to
 * the MutableState objects the caller passes in.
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

import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyGridItemScope.PagesItemContent(
    items: List<PageItem>,
    index: Int,
    currentDocument: WhiteboardDocument?,
    currentPageIndex: Int,
    isMultiSelectMode: MutableState<Boolean>,
    selectedPages: MutableState<List<PageItem>>,
    coroutineScope: CoroutineScope,
    viewModel: WhiteboardViewModel,
    context: Context,
    onDismiss: () -> Unit
) {
    val item = items[index]
    Box(modifier = Modifier.size(width = 150.dp, height = 190.dp).padding(2.dp), contentAlignment = Alignment.TopStart) {
        // 以页 id、多选模式和选中状态作为分组 key。
        key(item.id, isMultiSelectMode.value, selectedPages.value.contains(item)) {
            // Both values are null when there is no current document.
            val documentId = currentDocument?.id
            val refFileName = currentDocument?.metadata?.refFileName
            // In multi-select mode, pages in the selection are highlighted. Otherwise the page
            // whose index equals currentPageIndex is highlighted, for example index 2 when
            // currentPageIndex is 2.
            val isSelected = if (isMultiSelectMode.value) selectedPages.value.contains(item) else item.index == currentPageIndex

            PageGridItem(
                page = item,
                documentId = documentId,
                refFileName = refFileName,
                isSelected = isSelected,
                isMultiSelectMode = isMultiSelectMode.value,
                onClick = {
                    if (isMultiSelectMode.value) {
                        // This toggles the page. With A and B selected, clicking B leaves [A], and
                        // clicking C gives [A, B, C].
                        selectedPages.value = if (selectedPages.value.contains(item)) selectedPages.value.filter { it.id != item.id } else selectedPages.value + item
                    } else {
                        coroutineScope.launch {
                            try {
                                viewModel.switchToPage(item.index, context)
                                // This runs only if switchToPage returns without throwing, so
                                // onDismiss is skipped when the switch fails.
                                onDismiss()
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            )
        }
    }
}
