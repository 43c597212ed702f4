package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState

/** Cancels dragging without committing a position change. */
internal class DragCancelHandler(
    private val isDragging: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Position keeps the last moved value; nothing is reported or undone.
        isDragging.value = false
    }
}
