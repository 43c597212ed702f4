package cn.ralbelio.whiteboard.ui.whiteboard

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Loops until the pointer-input coroutine is cancelled, refreshing the view model's multi-touch
 * flag on every event.
 */
private suspend fun AwaitPointerEventScope.observeMultiTouch(
    whiteboardViewModel: WhiteboardViewModel,
    isLockedState: MutableState<Boolean>
) {
    while (true) {
        // The Initial pass sees each event before child handlers can consume it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        whiteboardViewModel._isMultiTouch.value =
            !isLockedState.value && event.changes.count { it.pressed } > 1
    }
}
