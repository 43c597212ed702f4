/*
 * Finishes a move gesture: if a drag is active, it clears the flag and reports the final position
 * once, keyed by the image's id.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class DragEnd(
    private val initialState: ImageEditorState,
    private val isDragging: MutableState<Boolean>,
    private val latestOnPositionChange: State<(String, Offset) -> Unit>,
    private val position: MutableState<Offset>
) : () -> Unit {
    override fun invoke() {
        // A drag that was never started, or that a resize or rotate start cancelled, reports
        // nothing here.
        if (isDragging.value) {
            isDragging.value = false
            latestOnPositionChange.value.invoke(initialState.id,
                position.value
            )
        }
    }
}
