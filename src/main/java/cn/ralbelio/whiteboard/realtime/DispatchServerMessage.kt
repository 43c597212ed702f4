package cn.ralbelio.whiteboard.realtime

private suspend fun CollaborationManager.dispatchServerMessage(text: String) {
    // Forwards unchanged; all handling lives in handleServerMessage.
    handleServerMessage(text)
}
