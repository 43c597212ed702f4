/*
 * Dismiss callback that resets the shared to-be-selected flag to false, whatever its current
 * value.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class ShowToBeSelectedDismiss(
    private val showToBeSelectedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showToBeSelectedState.value = false
    }
}
