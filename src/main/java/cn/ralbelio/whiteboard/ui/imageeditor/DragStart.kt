/*
 * Begins a move gesture only when no resize or rotation is under way; the touch offset is ignored.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStart(
    private val isResizing: MutableState<Boolean>,
    private val isRotating: MutableState<Boolean>,
    private val isDragging: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Leaving isDragging false makes DragEnd skip its position report.
        if (!isResizing.value && !isRotating.value) {
            isDragging.value = true
        }
    }
}
