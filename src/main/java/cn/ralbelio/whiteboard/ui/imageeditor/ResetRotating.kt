/*
 * Clears the rotating flag without the rotation report that RotateEnd sends.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState

internal class ResetRotating(
    private val isRotating: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isRotating.value = false
    }
}
