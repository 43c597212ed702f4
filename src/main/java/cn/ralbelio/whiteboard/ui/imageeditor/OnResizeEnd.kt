/*
 * Ends a resize gesture by clearing its flag and committing the final width, even though
 * ResizeDrag already reported each step.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class OnResizeEnd(
    private val initialState: ImageEditorState,
    private val isResizing: MutableState<Boolean>,
    private val latestOnSizeChange: State<(String, Float) -> Unit>,
    private val width: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        isResizing.value = false
        // Reading the State at call time uses the newest callback.
        latestOnSizeChange.value.invoke(initialState.id,
            width.value
        )
    }
}
