/*
 * Loads the full text of one history item in a coroutine and passes it to onSelect. busyId holds
 * the item's id while loading, so a caller can mark that row busy, and it is cleared in finally
 * whatever the outcome.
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

internal class TextHistorySelectAction(
    private val item: TextHistoryItem,
    private val scope: CoroutineScope,
    private val busyId: MutableState<Long?>,
    private val historyStore: TextHistoryStore,
    private val onSelect: (String) -> Unit,
    private val context: Context
) {
    operator fun invoke() {
        busyId.value = item.id
        scope.launch(Dispatchers.Main.immediate) {
            try {
                // A null result skips onSelect without any message; only a thrown exception shows
                // the load-failed toast.
                historyStore.textFor(item.id)?.let(onSelect)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                Toast.makeText(context, R.string.text_history_load_failed, Toast.LENGTH_SHORT).show()
            } finally {
                busyId.value = null
            }
        }
    }
}
