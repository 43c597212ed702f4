/*
 * Converts each drag delta into canvas units, applies it to the shared working width and height
 * according to which sides the handle touches, and reports the new size for the current image id
 * through onDimensionsChange. Neither dimension drops below 50.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

internal class StretchDragHandler(
    private val density: Density,
    private val handle: ImageStretchHandle,
    private val workingWidth: Ref.FloatRef,
    private val workingHeight: Ref.FloatRef,
    private val onDimensionsChange: (String, Float, Float) -> Unit,
    private val latestFitScale: State<Float>,
    private val latestImageState: State<ImageEditorState>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        // Flooring at 0.05 keeps a tiny or zero fit scale from blowing up the division.
        val scale = latestFitScale.value.coerceAtLeast(0.05f)
        var dxCanvas = (offset.x / density.density) / scale
        var dyCanvas = (offset.y / density.density) / scale
        // Dragging a west handle right shrinks the width, so the delta is negated; a handle
        // touching neither side leaves that axis unchanged.
        if (!handle.east) dxCanvas = if (handle.west) -dxCanvas else 0f
        if (!handle.south) dyCanvas = if (handle.north) -dyCanvas else 0f

        if (handle.corner) {
            // Corner handles keep the aspect ratio, following the larger of the two drags.
            val ratio = (workingWidth.element / workingHeight.element).coerceAtLeast(0.01f)
            // E.g. 200x100 (ratio 2) with dx 10 and dy 10: dy times ratio is 20, which beats 10,
            // so width grows by 20 to 220 and height becomes 110.
            val uniform = if (abs(dxCanvas) >= abs(dyCanvas * ratio)) {
                dxCanvas
            } else {
                dyCanvas * ratio
            }
            workingWidth.element = (workingWidth.element + uniform).coerceAtLeast(50f)
            workingHeight.element = (workingWidth.element / ratio).coerceAtLeast(50f)
        } else {
            workingWidth.element = (workingWidth.element + dxCanvas).coerceAtLeast(50f)
            workingHeight.element = (workingHeight.element + dyCanvas).coerceAtLeast(50f)
        }

        onDimensionsChange(
            latestImageState.value.id,
            workingWidth.element,
            workingHeight.element,
        )
    }
}
