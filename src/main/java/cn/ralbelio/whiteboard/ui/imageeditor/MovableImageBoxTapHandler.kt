/*
 * Reacts to a single tap on the image box. Taps on the resize, rotate or lock handle are ignored.
 * A press already handled as a long press is also ignored. Otherwise the tap callback receives the
 * state's id.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal class MovableImageBoxTapHandler(
    private val handleHitSlopPx: Float,
    private val initialState: ImageEditorState,
    private val containerCoords: MutableState<LayoutCoordinates?>,
    private val resizeHandleCoords: MutableState<LayoutCoordinates?>,
    private val rotateHandleCoords: MutableState<LayoutCoordinates?>,
    private val lockHandleCoords: MutableState<LayoutCoordinates?>,
    private val didLongPress: MutableState<Boolean>,
    private val latestOnTap: State<(String) -> Unit>
) : (Offset) -> Unit {
    override fun invoke(pressOffset: Offset) {
        val isOnResizeHandle = isHandleHit(containerCoords.value, resizeHandleCoords.value, pressOffset, handleHitSlopPx)
        val isOnRotateHandle = isHandleHit(containerCoords.value, rotateHandleCoords.value, pressOffset, handleHitSlopPx)
        val isOnLockHandle = isHandleHit(containerCoords.value, lockHandleCoords.value, pressOffset, handleHitSlopPx)
        // The handle checks keep taps meant for the controls from selecting the box.
        if (isOnResizeHandle || isOnRotateHandle || isOnLockHandle || didLongPress.value) {
            return
        }
        // The callback is read from State when the tap happens, so the newest lambda is used.
        latestOnTap.value(initialState.id)
    }
}
