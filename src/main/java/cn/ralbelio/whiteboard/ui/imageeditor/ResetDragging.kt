/*
 * Clears the dragging flag without the position report that DragEnd sends.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState

internal class ResetDragging(
    private val isDragging: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isDragging.value = false
    }
}
