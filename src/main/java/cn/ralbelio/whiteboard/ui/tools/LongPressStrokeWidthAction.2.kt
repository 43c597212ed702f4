package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Stores the pressed slot before showing the picker, so the picker's later choice edits that slot.
 */
private class LongPressStrokeWidthAction(
    private val index: Int,
    private val longPressStrokeWidthIndex: MutableState<Int>,
    private val showStrokeWidthPicker: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(_offset: Offset) {
        longPressStrokeWidthIndex.value = index
        showStrokeWidthPicker.value = true
    }
}
