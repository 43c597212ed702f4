/*
 * Moves the editor by each drag delta, writing into the shared position state that DragEndHandler
 * later reports, and optionally reporting on every move as well.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/** Updates the object position while the user drags it around the canvas. */
internal class DragMoveHandler(
    private val initialState: TextEditorState,
    private val position: MutableState<Offset>,
    private val latestObjectScale: State<Float>,
    private val rotation: MutableState<Float>,
    private val latestSyncPositionDuringDrag: State<Boolean>,
    private val latestOnPositionChange: State<(String, Offset) -> Unit>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Consuming the change keeps other pointer handlers from also reacting to this drag event.
        change.consume()
        // The raw delta is multiplied by the current scale and then passed through rotateBy with
        // the current rotation before it is added; for example, offset (2, 0) at scale 1.5 becomes
        // (3, 0) before rotating.
        position.value = position.value +
            (offset * latestObjectScale.value).rotateBy(rotation.value)
        // Without this flag, the position is reported only once, at drag end.
        if (latestSyncPositionDuringDrag.value) {
            latestOnPositionChange.value.invoke(initialState.id, position.value)
        }
    }
}
