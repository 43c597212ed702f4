/*
 * Receives visible-index values from a flow and asks the view model to load more files once the
 * user scrolls near the end of the current list.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.State
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class FilesDialogLoadMoreCollector(
    private val viewModel: WhiteboardViewModel,
    private val files: State<List<WhiteboardFile>>,
    private val hasMoreFiles: State<Boolean>,
    private val isLoadingMoreFiles: State<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(index: Int) {
        val currentFiles = files.value
        // Loads only if the list is not empty, more files remain, no load is running, and the
        // index is within 8 of the last item. With 30 files (lastIndex 29), any index from 21 up
        // qualifies.
        if (currentFiles.isNotEmpty() &&
            hasMoreFiles.value &&
            !isLoadingMoreFiles.value &&
            index >= currentFiles.lastIndex - 8
        ) {
            viewModel.loadMoreFiles()
        }
    }
}
