/*
 * Handles one press on the image box and turns it into a long press only when it is held long
 * enough. It first clears the shared didLongPress flag. A press on the resize, rotate or lock
 * handle just waits for release, so it never fires a long press. Any other press waits for release
 * for up to resolvedLongPressTimeout. If the timer runs out first, the flag is set and the
 * callback gets the state's id. The tap and double-tap handlers read the flag to skip their
 * callbacks.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun PressGestureScope.onLongPressGesture(
    handleHitSlopPx: Float,
    resolvedLongPressTimeout: Long,
    initialState: ImageEditorState,
    didLongPress: MutableState<Boolean>,
    containerCoords: MutableState<LayoutCoordinates?>,
    resizeHandleCoords: MutableState<LayoutCoordinates?>,
    rotateHandleCoords: MutableState<LayoutCoordinates?>,
    lockHandleCoords: MutableState<LayoutCoordinates?>,
    latestOnLongPress: State<(String) -> Unit>,
    pressOffset: Offset
) {
    // Reset first, so a flag left true by an earlier press does not suppress taps for this one.
    didLongPress.value = false
    val isOnResizeHandle = isHandleHit(containerCoords.value, resizeHandleCoords.value, pressOffset, handleHitSlopPx)
    val isOnRotateHandle = isHandleHit(containerCoords.value, rotateHandleCoords.value, pressOffset, handleHitSlopPx)
    val isOnLockHandle = isHandleHit(containerCoords.value, lockHandleCoords.value, pressOffset, handleHitSlopPx)
    if (isOnResizeHandle || isOnRotateHandle || isOnLockHandle) {
        tryAwaitRelease()
    } else {
        try {
            // A release before the timeout returns normally, and nothing is reported.
            withTimeout(resolvedLongPressTimeout) {
                tryAwaitRelease()
            }
        } catch (e: TimeoutCancellationException) {
            // Still pressed after the timeout: treat as a long press
            didLongPress.value = true
            latestOnLongPress.value(initialState.id)
            // After reporting, keeps holding the gesture until the finger lifts or the press is
            // cancelled.
            tryAwaitRelease()
        }
    }
}
