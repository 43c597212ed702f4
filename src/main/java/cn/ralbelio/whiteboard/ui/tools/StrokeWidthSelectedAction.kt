/*
 * Handles a tap on a stroke-width slot. It selects the slot in ToolsViewModel, then passes the
 * resulting width to the canvas and records it with ProViewModel. Tapping the last slot also opens
 * the width picker for that slot, the same way a long press does. That slot is still selected as
 * well.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset

import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel

/**
 * 笔宽选择 / 单击最后档位打开设置
 */
@Composable
internal fun rememberStrokeWidthSelectedAction(
    isLastSize: Boolean,
    focusedStrokeWidthIndex: Int,
    toolsViewModel: ToolsViewModel,
    context: Context,
    canvasViewModel: CanvasViewModel,
    proViewModel: ProViewModel,
    longPressStrokeWidthIndex: MutableState<Int>,
    showStrokeWidthPicker: MutableState<Boolean>
): (Offset) -> Unit {
    return remember(
        isLastSize, focusedStrokeWidthIndex, toolsViewModel, context, canvasViewModel,
            proViewModel, longPressStrokeWidthIndex, showStrokeWidthPicker
    ) {
        { _: Offset ->
            if (isLastSize) {
                // The picker is opened before the selection below, and the selection still
                // happens.
                longPressStrokeWidthIndex.value = focusedStrokeWidthIndex
                showStrokeWidthPicker.value = true
            }
            toolsViewModel.setCurrentStrokeIndex(focusedStrokeWidthIndex, context)
            // The width is read only after the index is set, so the canvas and the usage record
            // get the same value from the view model.
            val currentWidth = toolsViewModel.currentWidth
            canvasViewModel.setStrokeWidth(currentWidth)
            proViewModel.recordPenSizeUsageForBPlan(currentWidth)
        }
    }
}
