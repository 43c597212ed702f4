package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Marks the object as actively being resized. */
internal class ResizeStartHandler(
    private val isResizing: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Only sets the flag; no start size or position is captured.
        isResizing.value = true
    }
}
