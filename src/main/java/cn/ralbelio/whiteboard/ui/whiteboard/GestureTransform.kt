package cn.ralbelio.whiteboard.ui.whiteboard

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Pinch/pan callback: it zooms around the gesture centroid, clamped to [minGestureScale,
 * maxGestureScale].
 */
private class GestureTransform(
    private val whiteboardViewModel: WhiteboardViewModel,
    private val minGestureScale: Float,
    private val maxGestureScale: Float,
    private val scope: PointerInputScope,
    private val pageSize: Size,
    private val isLockedState: MutableState<Boolean>,
    private val scaleState: MutableState<Float>,
    private val offsetState: MutableState<Offset>
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        rotation: Float
    ) {
        if (!isLockedState.value && whiteboardViewModel.isMultiTouch.value) {
            val zoomChange = when {
                // Zoom within 0.001 of 1 (e.g. 1.0005) counts as no zoom, so tiny jitter does not
                // rescale.
                abs(zoom - 1f) < 0.001f -> 1f
                else -> zoom
            }
            // Pan components below 0.2 px are dropped, so a still two-finger hold does not drift.
            val threshold = 0.2f
            val filteredPan = Offset(
                x = if (abs(pan.x) < threshold) 0f else pan.x,
                y = if (abs(pan.y) < threshold) 0f else pan.y
            )
            // With neither zoom nor pan, the state is not rewritten.
            if (zoomChange == 1f && filteredPan == Offset.Zero) {
                return
            }
            val oldScale = scaleState.value
            val newScale = (oldScale * zoomChange).coerceIn(minGestureScale, maxGestureScale)
            val viewportCenter = Offset(scope.size.width / 2f, scope.size.height / 2f)
            // Floor of 0.01 keeps the division below finite if the stored scale is zero.
            val safeOldScale = oldScale.coerceAtLeast(0.01f)
            val pivotPx = centroid - offsetState.value
            val pageCenter = Offset(pageSize.width / 2f, pageSize.height / 2f)
            // Maps the centroid from screen to page coordinates. The page centre is drawn at
            // viewport centre plus offset.
            val pivotPage = pageCenter + (pivotPx - viewportCenter) / safeOldScale
            // The offset is chosen so the same page point sits under centroid + pan at the new
            // scale.
            val targetOffset = Offset(
                x = centroid.x + filteredPan.x - viewportCenter.x - (pivotPage.x - pageCenter.x) * newScale,
                y = centroid.y + filteredPan.y - viewportCenter.y - (pivotPage.y - pageCenter.y) * newScale
            )
            // A NaN or infinite component resets to 0 rather than corrupting the stored offset.
            val safeOffset = Offset(
                x = if (targetOffset.x.isInfinite() || targetOffset.x.isNaN()) 0f else targetOffset.x,
                y = if (targetOffset.y.isInfinite() || targetOffset.y.isNaN()) 0f else targetOffset.y
            )
            offsetState.value = safeOffset
            scaleState.value = newScale
        }
    }
}
