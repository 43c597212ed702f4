/*
 * Shows saved text history in a dialog, loading it page by page from historyStore and letting the
 * user pick, delete or clear entries. Paging uses a cursor that starts at Long.MAX_VALUE and
 * becomes the id of the last item received, while hasMore says whether another page can be
 * fetched. The loading, clearing and busyId states gate the buttons so that only one clear or one
 * delete runs at a time. All of this state is keyed on historyStore, so a new store starts from an
 * empty list.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.RowScope

/**
 * 文字历史对话框：分页加载历史文本，支持选择、删除单条和清除全部。
 */
@Composable
fun TextHistoryDialog(
  historyStore: TextHistoryStore,
  onSelect: (String) -> Unit,
  onDismiss: () -> Unit
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  var items by remember(historyStore) { mutableStateOf<List<TextHistoryItem>>(emptyList()) }
  // Long.MAX_VALUE is the cursor for the first page and is restored by a clear; after each page it
  // holds the id of the last item received.
  var cursor by remember(historyStore) { mutableStateOf(Long.MAX_VALUE) }
  var hasMore by remember(historyStore) { mutableStateOf(true) }
  // Starts true so the spinner shows before the first page arrives.
  var loading by remember(historyStore) { mutableStateOf(true) }
  var loadError by remember(historyStore) { mutableStateOf(false) }
  // Held as a state object too, so the select action can mark its row busy the same way.
  val busyIdState = remember(historyStore) { mutableStateOf<Long?>(null) }
  var busyId by busyIdState
  var clearing by remember(historyStore) { mutableStateOf(false) }

  // Appends the next page to the list. An empty page leaves the cursor as it was, and a failure
  // keeps the items already loaded and sets loadError so the retry button appears.
  // CancellationException is rethrown ahead of the general catch so a cancelled coroutine ends
  // instead of showing as a load error, and loading is cleared in every case.
  suspend fun loadMore() {
    loading = true
    loadError = false
    try {
      val page = historyStore.loadPage(cursor)
      items = items + page.items
      cursor = page.items.lastOrNull()?.id ?: cursor
      hasMore = page.hasMore
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      loadError = true
    } finally {
      loading = false
    }
  }

  // historyStore 换实例时从头加载。
  LaunchedEffect(historyStore) { withContext(Dispatchers.Main.immediate) { loadMore() } }

  // Resolved here because the semantics block below is not composable and cannot call
  // stringResource.
  val loadingDescription = stringResource(R.string.text_history_loading)

  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_done)) } },
    title = {
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // weight 让标题占满剩余空间，清除按钮停在行尾。
        Text(
          stringResource(R.string.text_history),
          modifier = Modifier.weight(1f)
        )
        // 没有加载、清除或删除在进行，且有内容或可能还有更多页时才可清除。
        val canClearAll = !loading && !clearing && busyId == null && (items.isNotEmpty() || hasMore)
        // On success the list is emptied, the cursor is reset and hasMore is set to false, which
        // brings up the empty message; the toast shows the count returned by clear. On failure the
        // list is left as it was.
        IconButton(
          onClick = {
            clearing = true
            scope.launch(Dispatchers.Main.immediate) {
              try {
                val n = historyStore.clear()
                Toast.makeText(
                  context,
                  context.getString(R.string.text_history_cleared, n),
                  Toast.LENGTH_SHORT
                ).show()
                items = emptyList()
                cursor = Long.MAX_VALUE
                hasMore = false
                loadError = false
              } catch (e: CancellationException) {
                throw e
              } catch (_: Exception) {
                Toast.makeText(context, R.string.text_history_delete_failed, Toast.LENGTH_SHORT).show()
              } finally {
                clearing = false
              }
            }
          },
          enabled = canClearAll
        ) { if (clearing) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Icon(Icons.Default.DeleteForever, contentDescription = null) }
      }
    },
    text = {
      Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // The empty message needs loading to have finished without error and no further pages, so
        // it does not flash before the first page arrives.
        if (items.isEmpty() && !loading && !hasMore && !loadError) {
          Text(stringResource(R.string.text_history_empty))
        }
        if (items.isNotEmpty()) {
          // Height is capped at 360 dp so a long history scrolls inside the dialog.
          LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
          ) {
            // Keying rows by id keeps each row's state with its item when another item is removed.
            // Previews over 120 characters are cut: a 150-character preview shows its first 120
            // characters plus an ellipsis.
            items(items = items, key = { it.id }, contentType = { "text_history_item" }) { item ->
              val preview = if (item.preview.length > 120) item.preview.take(120) + "…" else item.preview
              // A row click builds a TextHistorySelectAction with busyIdState and invokes it at
              // once; clicks are off while busyId is set or a clear runs.
              Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(
                  enabled = busyId == null && !clearing
                ) { TextHistorySelectAction(item, scope, busyIdState, historyStore, onSelect, context)() }.padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                // 按钮垂直居中。
                verticalAlignment = Alignment.CenterVertically
              ) {
                Text(
                  preview,
                  Modifier.weight(1f),
                  maxLines = 2,
                  textAlign = TextAlign.Start
                )
                val deleteLabel = stringResource(R.string.common_delete)
                // One delete at a time: setting busyId disables every delete button and row
                // click until it finishes.
                IconButton(
                  onClick = {
                    busyId = item.id
                    scope.launch {
                      try {
                        // A false result leaves the item in place and shows the same failure toast
                        // as an exception; busyId is cleared in finally on every path.
                        val ok = historyStore.delete(item.id)
                        if (ok) {
                          // 按 id 移除已删除的条目。
                          items = items.filterNot { it.id == item.id }
                        } else {
                          Toast.makeText(context, R.string.text_history_delete_failed, Toast.LENGTH_SHORT).show()
                        }
                      } catch (e: CancellationException) {
                        throw e
                      } catch (_: Exception) {
                        Toast.makeText(context, R.string.text_history_delete_failed, Toast.LENGTH_SHORT).show()
                      } finally {
                        busyId = null
                      }
                    }
                  },
                  enabled = busyId == null && !clearing,
                  // a11y：用现有“删除”文案标注具体操作
                  modifier = Modifier.semantics { contentDescription = deleteLabel }
                ) {
                  // Only the row being deleted swaps its close icon for a spinner.
                  if (busyId == item.id) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Icon(Icons.Default.Close, contentDescription = null)
                }
              }
            }
          }
        }
        if (loadError) {
          Text(stringResource(R.string.text_history_load_failed))
        }
        // The spinner is a polite live region carrying the loading text, so accessibility services
        // announce loading without interrupting.
        if (loading) {
          Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(24.dp).semantics { liveRegion = LiveRegionMode.Polite; contentDescription = loadingDescription }, strokeWidth = 2.dp)
          }
        } else if (hasMore || loadError) {
          // After a failure this button retries the same cursor; otherwise it fetches the next
          // page. It is disabled during a clear but not during a delete.
          TextButton(
            onClick = { scope.launch { loadMore() } },
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = !clearing
          ) {
            Icon(
              if (loadError) Icons.Default.Refresh else Icons.Default.ExpandMore,
              contentDescription = null
            )
            Spacer(Modifier.size(4.dp))
            Text(
              stringResource(
                if (loadError) R.string.text_history_retry
                else R.string.text_history_load_more
              )
            )
          }
        }
      }
    }
  )
}

/**
 * Row content for a text button labelled with the close string.
 */
private val lambda1: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close)) }
