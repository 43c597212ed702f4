package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState

/** Cancels an in-progress rotation without committing. */
internal class RotateDragCancel(
    private val isRotating: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Rotation is neither rolled back nor reported.
        isRotating.value = false
    }
}
