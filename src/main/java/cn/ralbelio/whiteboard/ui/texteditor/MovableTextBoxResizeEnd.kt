/*
 * Resize-end callback that clears isResizing and reports the final width once more, while the
 * cancel path reports nothing.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * 调整大小结束回调
 */
private class MovableTextBoxResizeEnd(
    private val initialState: TextEditorState,
    private val isResizing: MutableState<Boolean>,
    private val latestOnWidthChange: State<(String, Float) -> Unit>,
    private val width: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        isResizing.value = false
        latestOnWidthChange.value(initialState.id, width.value)
    }
}
