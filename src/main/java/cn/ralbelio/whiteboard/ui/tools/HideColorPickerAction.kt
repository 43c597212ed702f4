/*
 * Closes the color picker by setting the shared showColorPicker state to false.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

private class HideColorPickerAction(
    private val showColorPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showColorPicker.value = false
    }
}
