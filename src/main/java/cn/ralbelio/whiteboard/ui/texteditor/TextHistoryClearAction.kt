/*
 * Deletes all stored text history in a coroutine and resets the shared paging state, so the list
 * shows empty with no more pages. isClearing is raised before launch and lowered in finally,
 * covering success, failure and cancellation.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import cn.ralbelio.whiteboard.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TextHistoryClearAction(
    private val scope: CoroutineScope,
    private val isClearing: MutableState<Boolean>,
    private val historyStore: TextHistoryStore,
    private val context: Context,
    private val history: MutableState<List<TextHistoryItem>>,
    private val beforeId: MutableState<Long>,
    private val hasMore: MutableState<Boolean>,
    private val loadFailed: MutableState<Boolean>
) {
    operator fun invoke() {
        isClearing.value = true
        scope.launch(Dispatchers.Main.immediate) {
            try {
                // The state below resets only if clear returns normally; otherwise the list stays
                // as it is and a toast reports the failure.
                historyStore.clear()
                history.value = emptyList()
                // Paging cursor starts again from the newest entry.
                beforeId.value = Long.MAX_VALUE
                hasMore.value = false
                loadFailed.value = false
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as a failed delete.
                throw cancellation
            } catch (_: Exception) {
                Toast.makeText(context, R.string.text_history_delete_failed, Toast.LENGTH_SHORT).show()
            } finally {
                isClearing.value = false
            }
        }
    }
}
