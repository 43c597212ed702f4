/*
 * Ends a resize gesture on cancel by clearing isResizing, without reporting the width to the
 * listener.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.MutableState

/**
 * 调整大小取消回调
 */
private class MovableTextBoxResizeCancel(
    private val isResizing: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isResizing.value = false
    }
}
