/*
 * Long-press handler for a quick-color slot: it stores that slot's index as the picker target,
 * then sets the flag that shows the picker.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

/** 快速颜色 onLongPress — 打开该颜色的选择器。 */
class QuickColorLongPressAction(
    private val index: Int,
    private val longPressColorIndex: MutableState<Int>,
    private val showColorPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        longPressColorIndex.value = index
        showColorPicker.value = true
    }
}
