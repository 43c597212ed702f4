/*
 * On a long press of a width slot, both the remembered lambda and the class do the same two steps.
 * They store the slot index in longPressStrokeWidthIndex, then set showStrokeWidthPicker to true.
 * The press Offset is ignored.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset

/**
 * 长按笔宽档位打开笔宽选择器
 */
@Composable
internal fun rememberLongPressStrokeWidthAction(
    focusedStrokeWidthIndex: Int,
    longPressStrokeWidthIndex: MutableState<Int>,
    showStrokeWidthPicker: MutableState<Boolean>
): (Offset) -> Unit {
    // Keyed on focusedStrokeWidthIndex, so a new lambda captures the new slot whenever it changes.
    return remember(focusedStrokeWidthIndex, longPressStrokeWidthIndex, showStrokeWidthPicker) {
        { _: Offset ->
            longPressStrokeWidthIndex.value = focusedStrokeWidthIndex
            showStrokeWidthPicker.value = true
        }
    }
}

internal class LongPressStrokeWidthAction(
    private val index: Int,
    private val longPressStrokeWidthIndex: MutableState<Int>,
    private val showStrokeWidthPicker: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(_offset: Offset) {
        longPressStrokeWidthIndex.value = index
        showStrokeWidthPicker.value = true
    }
}
