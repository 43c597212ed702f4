/*
 * Holds an immutable snapshot of the collaboration session, whose defaults describe a disconnected
 * session with no room, role, invites or users.
 */
package cn.ralbelio.whiteboard.realtime

data class CollaborationUiState(
    val connectionState: CollaborationConnectionState = CollaborationConnectionState.DISCONNECTED,
    val roomId: String? = null,
    val role: CollabRole? = null,
    val inviteEditable: String? = null,
    val inviteViewOnly: String? = null,
    val onlineUsers: Int = 0,
    val latestError: String? = null,
    val isInitializing: Boolean = false,
) {
    /**
     * Computed from connectionState on each read, so it always matches it.
     */
    val isConnected: Boolean
        get() = connectionState == CollaborationConnectionState.CONNECTED

    val isConnecting: Boolean
        get() = connectionState == CollaborationConnectionState.CONNECTING
}
