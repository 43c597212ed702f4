/*
 * Draws one row of the text history list: the item's preview, which selects it through
 * historySelectAction, and a close button that deletes it. The two shared flags gate both
 * controls. A non-null busyId means a select or delete is pending, and isClearing means the whole
 * history is being wiped. While either holds, every row is disabled. Deleting removes the item
 * from historyStore first and only then from the history state, so the visible list follows the
 * stored data.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import cn.ralbelio.whiteboard.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds what one row needs. The same busyId, isClearing and history states are meant to be shared
 * by all rows.
 */
class HistoryItemContent(
    private val items: List<TextHistoryItem>,
    private val busyId: MutableState<Long?>,
    private val isClearing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val historyStore: TextHistoryStore,
    private val onSelect: (TextHistoryItem) -> Unit,
    private val context: Context,
    private val history: MutableState<List<TextHistoryItem>>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // items is the list captured when this object was built, not history.value, so index must
        // be valid for that list.
        val item = items[index]
        with(itemScope) {
            val itemModifier = Modifier
                .fillMaxWidth()
            Row(
                modifier = itemModifier,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One line of text, cut off with an ellipsis, and taking all the width the close
                // button leaves.
                Text(
                    text = item.preview,
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            enabled = busyId.value == null && !isClearing.value,
                            onClick = historySelectAction(
                                item = item,
                                scope = scope,
                                busyId = busyId,
                                historyStore = historyStore,
                                onSelect = onSelect,
                                context = context
                            )
                        )
                        .padding(horizontal = 4.dp, vertical = 16.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Setting busyId before launching disables every row at once, so a second tap
                // cannot start another operation.
                IconButton(
                    enabled = busyId.value == null && !isClearing.value,
                    onClick = {
                        busyId.value = item.id
                        scope.launch(Dispatchers.Main.immediate) {
                            try {
                                historyStore.delete(item.id)
                                // If delete throws, this line is skipped and the item stays
                                // listed.
                                history.value = history.value
                                    .filterNot { it.id == item.id }
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so it propagates instead of being
                                // reported as a failed delete.
                                throw e
                            } catch (e: Exception) {
                                Toast.makeText(
                                    context,
                                    R.string.text_history_delete_failed,
                                    Toast.LENGTH_SHORT
                                ).show()
                            } finally {
                                // This runs on success, failure and cancellation alike, so the
                                // controls are always re-enabled.
                                busyId.value = null
                            }
                        }
                    }
                ) {
                    // The preview is put into the description so that each row's delete button can
                    // be told apart.
                    androidx.compose.material3.Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(
                            id = R.string.delete_text_history,
                            item.preview
                        )
                    )
                }
            }
            HorizontalDivider()
        }
    }
}
