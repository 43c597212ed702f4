package cn.ralbelio.whiteboard.realtime

import kotlinx.coroutines.sync.withLock

private suspend fun CollaborationManager.resetLedgerAndSendHandshake() {
    // Cleared under the mutex, and before the handshake is sent.
    strokeLedgerMutex.withLock {
        strokeLedger.clear()
    }
    sendOpenHandshake()
}
