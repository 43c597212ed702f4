/*
 * Turns each resize-handle drag step into a new width and height that keep the aspect ratio, with
 * both at least 50. Only the part of the drag along diagonalUnit counts, and it is converted from
 * pixels by the density. With a center anchor, the position shifts so the center stays fixed.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import kotlin.ranges.coerceAtLeast

internal class ResizeDrag(
    private val diagonalUnit: Offset,
    private val density: Density,
    private val initialState: ImageEditorState,
    private val width: MutableState<Float>,
    private val height: MutableState<Float>,
    private val position: MutableState<Offset>,
    private val latestOnPositionChange: State<(String, Offset) -> Unit>,
    private val latestOnSizeChange: State<(String, Float) -> Unit>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        // Example: a drag of (10, 10) on diagonal (0.707, 0.707) at density 2 gives 14.14 / 2 =
        // 7.07, while a drag across the diagonal gives 0.
        val projectedDelta = (dragAmount.x * diagonalUnit.x + dragAmount.y * diagonalUnit.y) / density.density
        
        // Maintain Aspect Ratio (Default to 1.0 if aspect ratio is 0)
        val ratio = if (initialState.aspectRatio == 0f) 1f else initialState.aspectRatio
        // Example: 100 plus 7.07 gives 107.07. At the 50 floor, a shrinking drag leaves widthDelta
        // 0 and skips the position fix.
        val newWidth = (width.value + projectedDelta).coerceAtLeast(50f)
        val widthDelta = newWidth - width.value
        // With ratio 1.5, a width of 107.07 gives a height of 71.38.
        val newHeight = (newWidth / ratio).coerceAtLeast(50f)
        
        // Compensate position if scale anchor is center
        if (widthDelta != 0f && initialState.scaleAnchor == ScaleAnchor.Center) {
            val correctionX = widthDelta * density.density
            // This uses the old height.value, so it must run before the height update below.
            // Shifting by half the growth on each side keeps the center in place.
            val correctionY = (newHeight - height.value) * density.density
            position.value = position.value - Offset(correctionX / 2f, correctionY / 2f)
            latestOnPositionChange.value.invoke(initialState.id,
                position.value
            )
        }
        
        width.value = newWidth
        height.value = newHeight
        latestOnSizeChange.value.invoke(initialState.id, newWidth)
    }
}
