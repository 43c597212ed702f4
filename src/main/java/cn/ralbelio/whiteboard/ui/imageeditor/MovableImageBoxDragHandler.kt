/*
 * Moves the image box during a drag. Each delta is rotated by the box's current rotation and added
 * to position. The new position is reported at once only while syncing during drag is on.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class MovableImageBoxDragHandler(
    private val initialState: ImageEditorState,
    private val isDragging: MutableState<Boolean>,
    private val position: MutableState<Offset>,
    private val rotation: MutableState<Float>,
    private val latestSyncPositionDuringDrag: State<Boolean>,
    private val latestOnPositionChange: State<(String, Offset) -> Unit>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // When not dragging, the change stays unconsumed and position is left unchanged.
        if (isDragging.value) {
            change.consume()
            position.value += dragAmount.rotateBy(rotation.value)
            // With syncing off, the intermediate positions are not reported here.
            if (latestSyncPositionDuringDrag.value) {
                latestOnPositionChange.value(initialState.id, position.value)
            }
        }
    }
}
