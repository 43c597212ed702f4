/*
 * Reseeds the shared working width and height from the latest image state, ignoring the offset, so
 * StretchDragHandler's deltas build on current dimensions.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast

internal class StretchDimensionsReset(
    private val workingWidth: Ref.FloatRef,
    private val workingHeight: Ref.FloatRef,
    private val latestImageState: State<ImageEditorState>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Floors each value at 50, matching the drag handler's minimum.
        workingWidth.element = latestImageState.value.width.coerceAtLeast(50f)
        workingHeight.element = latestImageState.value.height.coerceAtLeast(50f)
    }
}
