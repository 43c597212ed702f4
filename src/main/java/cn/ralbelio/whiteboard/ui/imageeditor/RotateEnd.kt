/*
 * Ends a rotation gesture by clearing its flag and committing the final rotation, including after
 * RotateDrag has skipped tiny steps.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class RotateEnd(
    private val initialState: ImageEditorState,
    private val isRotating: MutableState<Boolean>,
    private val latestOnRotationChange: State<(String, Float) -> Unit>,
    private val rotation: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        isRotating.value = false
        // Reading the State at call time uses the newest callback.
        latestOnRotationChange.value.invoke(initialState.id,
            rotation.value
        )
    }
}
