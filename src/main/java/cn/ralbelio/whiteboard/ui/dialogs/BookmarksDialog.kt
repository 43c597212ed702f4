/*
 * Shows a bookmark panel with a name field and add button above a scrolling list of the bookmarks
 * the caller passes in. The only local state is the draft name. Adding, jumping and deleting are
 * all reported through callbacks, so the list changes on screen only when the caller supplies a
 * new list. Before display the list is reordered, and every row jumps to its bookmark when tapped.
 * Only user bookmarks, those without a system type, show a scale and a delete button.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.model.BookmarkSystemType
import cn.ralbelio.whiteboard.data.model.CanvasBookmark
import cn.ralbelio.whiteboard.ui.components.DialogTitleBar
import cn.ralbelio.whiteboard.ui.theme.ColorSpace
import cn.ralbelio.whiteboard.util.DisplayUtils

@Composable
fun BookmarksDialog(
    onDismiss: () -> Unit,
    bookmarks: List<CanvasBookmark>,
    onAddBookmark: (String) -> Unit,
    onJumpToBookmark: (CanvasBookmark) -> Unit,
    onDeleteBookmark: (CanvasBookmark) -> Unit
) {
    // The draft text lives only while the dialog stays in composition, and the add button clears
    // it after each add.
    var name by remember { mutableStateOf("") }

    // System bookmarks first in a fixed order, then user bookmarks newest first
    val sortedBookmarks = remember(bookmarks) {
        // Any system type missing from this map falls back to Int.MAX_VALUE and so sorts after the
        // three listed types. It still comes before all user bookmarks.
        val systemOrder = mapOf(
            BookmarkSystemType.FIRST_STROKE to 0,
            BookmarkSystemType.LIKELY_CONTENT to 1,
            BookmarkSystemType.LAST_STROKE to 2
        )
        // Because sortedBy is stable, equal ranks keep their input order. For example, a
        // LAST_STROKE and a FIRST_STROKE bookmark plus user bookmarks created at 100 and 200 come
        // out as FIRST_STROKE, LAST_STROKE, 200, 100.
        bookmarks.filter { it.systemType != null }
            .sortedBy { systemOrder[it.systemType] ?: Int.MAX_VALUE } +
            bookmarks.filter { it.systemType == null }
                .sortedByDescending { it.createdAt }
    }
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(DisplayUtils.heightFraction(context, 0.8f)).padding(horizontal = 15.dp)) {
        DialogTitleBar(title = stringResource(R.string.bookmark_management_title), onDismiss = onDismiss)
        Spacer(modifier = Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.label_bookmark_name)) },
                singleLine = true
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The text is passed to onAddBookmark exactly as typed, blank or untrimmed names
            // included, and any check on it happens in the caller.
            Button(
                onClick = {
                    onAddBookmark(name)
                    name = ""
                },
                colors = ButtonDefaults.buttonColors(containerColor = ColorSpace.clickEnableColor, contentColor = Color.White)
            ) {
                Text(stringResource(R.string.action_add_bookmark))
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // An empty input list shows the placeholder text in place of the LazyColumn.
        if (sortedBookmarks.isEmpty()) {
            Text(
                text = stringResource(R.string.no_bookmarks),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Keying by id keeps each row tied to its bookmark when the sort order changes.
                // Ids must be unique within the list, because LazyColumn throws on duplicate keys.
                items(sortedBookmarks, key = { it.id }) { bookmark ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onJumpToBookmark(bookmark) }
                            .padding(horizontal = 2.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Bookmark,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = bookmark.name,
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.SemiBold
                            )
                            if (bookmark.systemType == null) {
                                // The scale is formatted with one decimal using the default
                                // locale. A scale of 2.0 shows as "x2.0", and some locales print a
                                // comma instead of the dot.
                                Text(
                                    text = "x${String.format("%.1f", bookmark.scale)}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                        // System bookmarks get no delete button, so this dialog can remove only
                        // user bookmarks.
                        if (bookmark.systemType == null) {
                            TextButton(onClick = { onDeleteBookmark(bookmark) }) {
                                Text(stringResource(R.string.action_delete))
                            }
                        }
                    }
                }
            }
        }
    }
}
