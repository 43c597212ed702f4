/*
 * Sets the shared dragging flag, which DragEndHandler and DragCancelHandler later clear; the start
 * offset is ignored.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Marks the object as actively dragging. */
internal class DragStartHandler(
    private val isDragging: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        isDragging.value = true
    }
}
