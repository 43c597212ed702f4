/*
 * Binds the store and paging state once, so a caller can request the next page with a single
 * suspending call that takes no arguments.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState

internal class TextHistoryLoadMore(
    private val historyStore: TextHistoryStore,
    private val isLoading: MutableState<Boolean>,
    private val loadFailed: MutableState<Boolean>,
    private val beforeId: MutableState<Long>,
    private val history: MutableState<List<TextHistoryItem>>,
    private val hasMore: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Delegates all work to the top-level loadMore, passing each bound state by name.
        loadMore(
            historyStore = historyStore,
            isLoading = isLoading,
            loadFailed = loadFailed,
            beforeId = beforeId,
            history = history,
            hasMore = hasMore
        )
    }
}
