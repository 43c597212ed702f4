/*
 * Closes the stroke width picker by setting the shared showStrokeWidthPicker state to false.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

private class HideStrokeWidthPickerAction(
    private val showStrokeWidthPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showStrokeWidthPicker.value = false
    }
}
