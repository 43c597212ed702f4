/*
 * Finishes a rotation by clearing the rotating flag and reporting the last rotation value under
 * the editor id to the current callback.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Ends rotation and commits the new rotation value. */
internal class RotateDragEnd(
    private val initialState: TextEditorState,
    private val isRotating: MutableState<Boolean>,
    private val latestOnRotationChange: State<(String, Float) -> Unit>,
    private val rotation: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        isRotating.value = false
        latestOnRotationChange.value.invoke(initialState.id, rotation.value)
    }
}
