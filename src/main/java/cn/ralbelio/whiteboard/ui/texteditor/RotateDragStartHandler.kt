/*
 * Captures the starting rotation and the pivot-relative start vector into shared Refs for
 * RotateDragMove, and raises the rotating flag.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.jvm.internal.Ref

/** Initialises the rotation-drag origin vector relative to the pivot. */
internal class RotateDragStartHandler(
    private val startRotation: Ref.FloatRef,
    private val startVector: Ref.ObjectRef<Offset>,
    private val isRotating: MutableState<Boolean>,
    private val rotation: MutableState<Float>,
    private val containerCoords: MutableState<LayoutCoordinates?>,
    private val rotateHandleCoords: MutableState<LayoutCoordinates?>,
    private val latestPivot: State<Offset>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        isRotating.value = true
        startRotation.element = rotation.value
        // When vectorAt fails, the start vector falls back to zero; RotateDragMove then computes
        // atan2(0, 0) = 0 and keeps the start rotation.
        startVector.element =
            vectorAt(containerCoords, rotateHandleCoords, latestPivot, offset)
                ?: Offset.Zero
    }
}
