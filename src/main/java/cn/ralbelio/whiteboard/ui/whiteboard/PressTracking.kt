/*
 * Marks a press as active for exactly as long as the pointer stays down.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.trackPress(
    isPressed: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") position: Offset
) {
    try {
        isPressed.value = true
        awaitRelease()
    } finally {
        // Runs even if the wait ends by cancellation, so the flag never stays set.
        isPressed.value = false
    }
}
