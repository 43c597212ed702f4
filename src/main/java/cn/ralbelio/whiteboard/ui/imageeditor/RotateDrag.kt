/*
 * Updates rotation while the rotate handle is dragged, using the angle between the vector
 * RotateStart stored and the current center-to-pointer vector. Each step compares against the
 * start rather than the last step, so small errors do not add up. RotateStart must run first.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.jvm.internal.Ref

internal class RotateDrag(
    private val startVectorWorld: Ref.LongRef,
    private val startRotation: Ref.FloatRef,
    private val initialState: ImageEditorState,
    private val containerCoords: MutableState<LayoutCoordinates?>,
    private val rotateHandleCoords: MutableState<LayoutCoordinates?>,
    private val rotation: MutableState<Float>,
    private val latestOnRotationChange: State<(String, Float) -> Unit>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        val center = containerCenter(containerCoords.value)
        val handle = pointerInContainer(containerCoords.value,
            rotateHandleCoords.value, change)
        // If either coordinate lookup returns null, this step changes nothing.
        if (center != null && handle != null) {
            // Current vector in world space
            val currentVectorWorld = rotateBy(handle - center, rotation.value)
            // startVectorWorld holds the packed Offset that RotateStart wrote.
            val deltaAngle = angleBetween(Offset(startVectorWorld.element), currentVectorWorld)
            val deltaDegrees = Math.toDegrees(deltaAngle.toDouble()).toFloat()
            
            // Ignore changes smaller than 0.2 degrees
            if (kotlin.math.abs(deltaDegrees) >= 0.2f) {
                rotation.value = normalizeDegrees(startRotation.element + deltaDegrees)
                latestOnRotationChange.value.invoke(initialState.id,
                    rotation.value
                )
            }
        }
    }
}
