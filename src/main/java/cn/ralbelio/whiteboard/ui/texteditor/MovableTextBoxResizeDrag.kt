/*
 * Drag callback for resizing a text box: each pointer movement becomes a width change in dp, which
 * is written to the shared width state and reported at once through the latest width listener.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density

/**
 * 调整大小拖拽回调
 */
private class MovableTextBoxResizeDrag(
    private val density: Density,
    private val initialState: TextEditorState,
    private val rotation: MutableState<Float>,
    private val latestObjectScale: State<Float>,
    private val width: MutableState<Float>,
    private val latestOnWidthChange: State<(String, Float) -> Unit>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consumes the change so other pointer handlers do not also act on this movement.
        change.consume()
        // The drag is rotated by the negated box rotation so that its x component runs along the
        // box's own width axis.
        val rotatedDragVector = dragAmount.rotateBy(-rotation.value)
        val objectScale = latestObjectScale.value
        // Screen px are divided by objectScale to get object px, then by density to get dp; e.g. a
        // 60 px drag at scale 2 and density 3 widens the box by 10 dp.
        val widthDelta = rotatedDragVector.x / objectScale
        val widthDeltaDp = widthDelta / density.density
        // 限制最小宽度为 100dp
        width.value = (width.value + widthDeltaDp).coerceAtLeast(100f)
        latestOnWidthChange.value(initialState.id, width.value)
    }
}
