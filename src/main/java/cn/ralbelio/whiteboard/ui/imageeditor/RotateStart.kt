/*
 * Begins a rotation: it marks rotating, cancels any drag, and records the starting rotation and
 * the starting center-to-handle vector that RotateDrag measures against. Both values go into
 * shared Ref holders.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.jvm.internal.Ref

internal class RotateStart(
    private val startRotation: Ref.FloatRef,
    private val startVectorWorld: Ref.LongRef,
    private val isRotating: MutableState<Boolean>,
    private val isDragging: MutableState<Boolean>,
    private val rotation: MutableState<Float>,
    private val containerCoords: MutableState<LayoutCoordinates?>,
    private val rotateHandleCoords: MutableState<LayoutCoordinates?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        isRotating.value = true
        isDragging.value = false
        startRotation.element = rotation.value
        val center = containerCenter(containerCoords.value)
        val handle = pointerInContainer(containerCoords.value,
            rotateHandleCoords.value,
            offset
        )
        // When coordinates are unavailable, the vector keeps its earlier value while startRotation
        // is still updated.
        if (center != null && handle != null) {
            val localVector = handle - center
            // The Offset is stored as its packed Long so a LongRef can hold it, and RotateDrag
            // unpacks it with Offset(...).
            startVectorWorld.element = rotateBy(localVector, rotation.value).packedValue
        }
    }
}
