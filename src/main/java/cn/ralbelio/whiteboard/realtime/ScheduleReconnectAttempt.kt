package cn.ralbelio.whiteboard.realtime

import kotlin.math.min
import kotlinx.coroutines.delay

private suspend fun CollaborationManager.scheduleReconnectAttempt(immediate: Boolean) {
    val delayMillis = if (immediate) {
        // Immediate retries skip the backoff and leave reconnectAttempts unchanged.
        250L
    } else {
        // Exponential backoff: 1s, 2s, 4s, ... capped at 20s
        reconnectAttempts += 1
        // Capping at 5 keeps the shift small; attempts 1–5 wait 1, 2, 4, 8, 16s, and 6+ would
        // reach 32s, clamped to 20s.
        val exponent = (reconnectAttempts - 1).coerceIn(0, 5)
        min(1_000L * (1L shl exponent), 20_000L)
    }
    delay(delayMillis)
    // Rechecked after the wait because state may change during it.
    if (!canAutoReconnect() || !canReconnectInCurrentAppState()) {
        return
    }
    val roomId = pendingRoomId ?: return
    connect(roomId)
}
