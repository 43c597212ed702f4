/*
 * Each invocation creates a separate Compose MutableState<Boolean> starting at false; calls never
 * share one instance.
 */
package cn.ralbelio.whiteboard.ui.background

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowColorEditorState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
