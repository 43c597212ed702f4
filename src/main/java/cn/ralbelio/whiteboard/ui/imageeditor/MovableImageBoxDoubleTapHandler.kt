/*
 * Reacts to a double tap on the image box. The tap offset is tested against the resize, rotate and
 * lock handles. The double-tap callback gets the state's id only when no handle is hit and the
 * press did not become a long press.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal class MovableImageBoxDoubleTapHandler(
    private val handleHitSlopPx: Float,
    private val initialState: ImageEditorState,
    private val containerCoords: MutableState<LayoutCoordinates?>,
    private val resizeHandleCoords: MutableState<LayoutCoordinates?>,
    private val rotateHandleCoords: MutableState<LayoutCoordinates?>,
    private val lockHandleCoords: MutableState<LayoutCoordinates?>,
    private val didLongPress: MutableState<Boolean>,
    private val latestOnDoubleTap: State<(String) -> Unit>
) : (Offset) -> Unit {
    override fun invoke(pressOffset: Offset) {
        val isOnResizeHandle = isHandleHit(containerCoords.value, resizeHandleCoords.value, pressOffset, handleHitSlopPx)
        val isOnRotateHandle = isHandleHit(containerCoords.value, rotateHandleCoords.value, pressOffset, handleHitSlopPx)
        val isOnLockHandle = isHandleHit(containerCoords.value, lockHandleCoords.value, pressOffset, handleHitSlopPx)
        // didLongPress is written by onLongPressGesture, so a held press does not also count as a
        // double tap.
        if (isOnResizeHandle || isOnRotateHandle || isOnLockHandle || didLongPress.value) {
            return
        }
        // The callback is read from State at call time, so the newest lambda runs.
        latestOnDoubleTap.value(initialState.id)
    }
}
