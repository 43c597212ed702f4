/*
 * Long-press handler for a pen slot: it stores the slot's index in the shared index holder, then
 * raises the flag that shows the color picker.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

/** 笔工具 onLongPress — 打开该笔的颜色选择器。 */
class ColorLongPressAction(
    private val focusedPenIndex: Int,
    private val longPressColorIndex: MutableState<Int>,
    private val showColorPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        longPressColorIndex.value = focusedPenIndex
        showColorPicker.value = true
    }
}
