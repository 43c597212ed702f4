/*
 * Finishes a drag by clearing the shared dragging flag and reporting the final position under the
 * editor id to the current position callback.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** Ends dragging and commits the final position change. */
internal class DragEndHandler(
    private val initialState: TextEditorState,
    private val isDragging: MutableState<Boolean>,
    private val latestOnPositionChange: State<(String, Offset) -> Unit>,
    private val position: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        isDragging.value = false
        // position.value already holds every delta added by DragMoveHandler, so this reports the
        // fully accumulated result.
        latestOnPositionChange.value.invoke(initialState.id, position.value)
    }
}
