/*
 * Flips the canvas lock on each invocation, gives haptic feedback and shows a toast naming the new
 * state.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.os.Build
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.R

internal class CanvasLockToggle(
    private val context: Context,
    private val isLockedState: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        // Computed once and reused for the toast, so the message always matches the value just
        // stored.
        val newLockedState = !isLockedState.value
        isLockedState.value = newLockedState

        // 震动反馈
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Only a MainActivity context yields a decor view; with any other context this is null
            // and the haptic call is skipped.
            val vibrator = (context as? MainActivity)?.window?.decorView
            vibrator?.performHapticFeedback(
                android.view.HapticFeedbackConstants.LONG_PRESS
            )
        }

        val messageRes = if (newLockedState) {
            R.string.canvas_locked
        } else {
            R.string.canvas_unlocked
        }
        Toast.makeText(context, context.getString(messageRes), Toast.LENGTH_SHORT).show()
    }
}
