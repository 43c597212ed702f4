/*
 * Begins a resize: it sets isResizing and clears isDragging, so an active move stops and DragEnd
 * reports nothing.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class OnResizeStart(
    private val isResizing: MutableState<Boolean>,
    private val isDragging: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        isResizing.value = true
        isDragging.value = false
    }
}
