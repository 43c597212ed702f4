/*
 * Invoking this object writes false into the shared showFiles state.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class HideFiles(private val showFiles: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showFiles.value = false
    }
}
