/*
 * Rotates the editor while its handle is dragged by measuring the signed angle between the vector
 * captured at drag start and the vector at the pointer. startVector and startRotation are Refs
 * filled by RotateDragStartHandler, so that handler must run first. Each move recomputes from the
 * start values rather than adding up deltas.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.jvm.internal.Ref
import kotlin.math.atan2

/** Updates the object rotation while the rotation handle is being dragged. */
internal class RotateDragMove(
    private val startVector: Ref.ObjectRef<Offset>,
    private val startRotation: Ref.FloatRef,
    private val initialState: TextEditorState,
    private val containerCoords: MutableState<LayoutCoordinates?>,
    private val rotateHandleCoords: MutableState<LayoutCoordinates?>,
    private val latestPivot: State<Offset>,
    private val rotation: MutableState<Float>,
    private val latestOnRotationChange: State<(String, Float) -> Unit>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        // When vectorAt yields null, the move is dropped and the rotation is left unchanged.
        val current =
            vectorAt(containerCoords, rotateHandleCoords, latestPivot, change.position) ?: return
        val startV = startVector.element
        val cross = startV.x * current.y - startV.y * current.x
        val dot = startV.x * current.x + startV.y * current.y
        // atan2(cross, dot) gives the signed angle from the start vector to the current one; start
        // (1, 0) and current (0, 1) give cross 1 and dot 0, which is 90 degrees.
        val deltaDegrees = Math.toDegrees(atan2(cross, dot).toDouble()).toFloat()
        // This wraps the result into [0, 360): a start of 10 with a delta of -30 gives -20, then
        // 340, then 340.
        rotation.value = ((startRotation.element + deltaDegrees) % 360f + 360f) % 360f
        latestOnRotationChange.value.invoke(initialState.id, rotation.value)
    }
}
