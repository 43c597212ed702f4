/*
 * Renders the collaboration panel as one stateless composable that reads a CollaborationUiState
 * snapshot and hands every action back to the caller through its callbacks. When isConnected is
 * true it shows the role, online count, invite-copy buttons and a disconnect button; otherwise it
 * shows a create-room button and a join form whose typed code is kept locally. Both branches end
 * with a button that opens a guide URL in an external app. The status line comes from
 * connectionState while the branch choice comes from isConnected, so the two are read from
 * separate fields of the state.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.realtime.CollabDomainResolver
import cn.ralbelio.whiteboard.realtime.CollabRole
import cn.ralbelio.whiteboard.realtime.CollaborationConnectionState
import cn.ralbelio.whiteboard.realtime.CollaborationUiState

/**
 * Holds no connection logic: it only reads state and calls onCreateRoom, onJoinRoom with the
 * trimmed code, onDisconnect, or onCopied after an invite string has been written to the
 * clipboard.
 */
@Composable
fun CollaborationDialog(
    state: CollaborationUiState,
    onCreateRoom: () -> Unit,
    onJoinRoom: (String) -> Unit,
    onDisconnect: () -> Unit,
    onCopied: () -> Unit
) {
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    // rememberSaveable keeps the typed code across recomposition and activity recreation; it
    // starts empty, which keeps the join button disabled until something is entered.
    var joinCode by rememberSaveable { mutableStateOf("") }
    // Resolved from the context on every recomposition and shared by both guide buttons.
    val guideUrl = CollabDomainResolver.collaborationGuideUrl(ctx)
    val openUsageGuide: () -> Unit = {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the launch work when the context is not an Activity.
            val intent = android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(guideUrl)
            ).apply { addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK) }
            // Any exception from the launch, such as no app being able to handle the URL, is
            // swallowed, so the tap just does nothing.
            ctx.startActivity(intent)
        } catch (_: Exception) { }
    }
    // The when must be exhaustive to be used as a value, so adding a connection state to the enum
    // forces a new branch here.
    val statusText = when (state.connectionState) {
        CollaborationConnectionState.CONNECTING -> stringResource(R.string.collab_connecting)
        CollaborationConnectionState.CONNECTED -> stringResource(R.string.collab_connected)
        CollaborationConnectionState.DISCONNECTED -> stringResource(R.string.collab_disconnected)
    }

    // Children are spaced 12dp apart by the column itself, so most rows need no spacer of their
    // own.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text = stringResource(R.string.collab_title), style = MaterialTheme.typography.titleLarge)

        Text(text = statusText, style = MaterialTheme.typography.bodyMedium)

        // A null roomId hides the line; for example a room "a9f3c2e1" shows as "A9F3", and an ID
        // shorter than four characters is shown whole in uppercase.
        state.roomId?.let { room ->
            // Room ID 仅展示前 4 位。
            Text(text = stringResource(R.string.collab_room_id) + ": " + room.take(4).uppercase(), style = MaterialTheme.typography.bodyMedium)
        }

        if (state.isConnected) {
            // Labels are fixed English text rather than string resources; a null role shows "-".
            val roleLabel = when (state.role) {
                CollabRole.HOST -> "host"
                CollabRole.EDITOR -> "editor"
                CollabRole.VIEWER -> "viewer"
                null -> "-"
            }
            Text(text = "Role: $roleLabel", style = MaterialTheme.typography.bodyMedium)
            Text(text = stringResource(R.string.collab_online_users, state.onlineUsers), style = MaterialTheme.typography.bodyMedium)

            // The editable-invite button appears only when the string is non-null and not blank; a
            // tap copies the full invite, not the four-character form shown above.
            state.inviteEditable?.takeIf { it.isNotBlank() }?.let { invite ->
                Button(
                    onClick = {
                        clipboard.setText(AnnotatedString(invite))
                        onCopied()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(text = stringResource(R.string.collab_invite_editable)) }
            }

            // Same rule as the editable invite: hidden when null or blank, copies the full string,
            // then calls onCopied.
            state.inviteViewOnly?.takeIf { it.isNotBlank() }?.let { invite ->
                Button(
                    onClick = {
                        clipboard.setText(AnnotatedString(invite))
                        onCopied()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(text = stringResource(R.string.collab_invite_viewonly)) }
            }

            Button(onClick = onDisconnect, modifier = Modifier.fillMaxWidth()) {
                Text(text = stringResource(R.string.collab_disconnect))
            }

            OutlinedButton(
                onClick = openUsageGuide,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)
            ) {
                Text(
                    text = "How to collaborate",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        } else {
            // Create room
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = stringResource(R.string.collab_section_start),
                    modifier = Modifier
                        .weight(1f)
                        .align(Alignment.CenterVertically),
                    style = MaterialTheme.typography.titleSmall
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Disabled while isConnecting, so a second create cannot be fired during a pending
                // attempt.
                Button(
                    onClick = onCreateRoom,
                    modifier = Modifier.weight(1f),
                    enabled = !state.isConnecting
                ) {
                    Text(text = stringResource(R.string.collab_create_room))
                }
            }

            // Adds 8dp on top of the column's 12dp spacing, giving a 20dp gap between the create
            // and join sections.
            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.collab_section_join),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall
                )
            }

            // Join room
            OutlinedTextField(
                value = joinCode,
                onValueChange = { joinCode = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isConnecting,
                label = { Text(stringResource(R.string.collab_room_id)) },
                singleLine = true,
                trailingIcon = {
                    // 紧凑快速粘贴：限制尺寸和内边距。
                    OutlinedButton(
                        onClick = {
                            val pasted = clipboard.getText()?.text?.trim().orEmpty()
                            if (pasted.isNotBlank()) {
                                // Clipboard text is trimmed first; a null or blank clipboard
                                // leaves the current code untouched instead of clearing it.
                                joinCode = pasted
                            }
                        },
                        enabled = !state.isConnecting,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        modifier = Modifier.height(36.dp)
                    ) {
                        Text("Paste")
                    }
                }
            )

            // Needs a non-blank code and no pending connection; input like "  abcd " is sent as
            // "abcd", and whitespace-only input keeps the button disabled.
            Button(
                onClick = { onJoinRoom(joinCode.trim()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isConnecting && joinCode.isNotBlank()
            ) { Text(text = stringResource(R.string.collab_join_room)) }

            // Repeats the connected branch's guide button so the guide is reachable in either
            // state.
            OutlinedButton(
                onClick = openUsageGuide,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)
            ) {
                Text(
                    text = "How to collaborate",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}
