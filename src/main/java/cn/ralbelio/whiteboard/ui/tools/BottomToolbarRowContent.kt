/*
 * Lays out the whiteboard's bottom toolbar as one horizontal row: undo, an optional redo,
 * clear-layer, all-tools, a primary pen, the eraser and, when enough widths exist, one
 * stroke-width slot. Every button hands its tap and long press to an action object built from the
 * canvas, tools and pro view models plus caller-owned MutableState flags for confirm dialogs,
 * pickers and long-press indices. Selection and enabled looks are read from `State` values during
 * composition, so the row recomposes when the toolbar state, tool config or canvas state changes.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.rounded.Circle
import androidx.compose.material.icons.rounded.RadioButtonChecked
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Redo
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.components.FunctionButton
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.theme.ColorSpace
import cn.ralbelio.whiteboard.ui.tools.data.ToolConfig
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import kotlinx.coroutines.CoroutineScope

/** Builds the bottom toolbar row content. */
@Composable
internal fun BottomToolbarRowContent(
    focusHorizontalArrangement: Arrangement.Horizontal,
    functionButtonSize: Dp,
    canvasViewModel: CanvasViewModel,
    shrinkBy: Dp,
    showRedo: Boolean,
    toolsViewModel: ToolsViewModel,
    penButtonSize: Dp,
    strokeIconSizes: List<Dp>,
    strokeSlotSize: Dp,
    isCollaborationMode: Boolean,
    context: Context,
    coroutineScope: CoroutineScope,
    toolConfig: State<ToolConfig>,
    showDeleteDrawingLayerConfirm: MutableState<Boolean>,
    showDeleteDrawingLayerSettings: MutableState<Boolean>,
    showAllTools: MutableState<Boolean>,
    bottomToolbarState: State<BottomToolbarState>,
    proViewModel: ProViewModel,
    longPressColorIndex: MutableState<Int>,
    showColorPicker: MutableState<Boolean>,
    longPressStrokeWidthIndex: MutableState<Int>,
    showStrokeWidthPicker: MutableState<Boolean>,
    strokeIconOffset: Dp,
) {
    // The caller's arrangement decides how the buttons spread across the full width. The 8 dp
    // spacers below fix the gaps between neighbours.
    Row(
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 10.dp)
            .fillMaxWidth()
            .background(Color.Transparent),
        horizontalArrangement = focusHorizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The undo button is faded to half opacity when `canUndo` is false. The alpha only changes
        // how it is drawn, and its click action is passed either way.
        FunctionButton(
            icon = Icons.Rounded.Undo,
            contentDescription = stringResource(R.string.cd_undo),
            onClick = rememberUndoAction(isCollaborationMode, context, coroutineScope, canvasViewModel),
            modifier = Modifier
                .size(functionButtonSize)
                .alpha(if (canvasViewModel.canvasState.value.canUndo) 1f else 0.5f),
            iconSize = (30.dp - shrinkBy),
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Redo is composed only when `showRedo` is set, together with its trailing spacer, so
        // hiding it closes the gap instead of leaving a blank slot.
        if (showRedo) {
            FunctionButton(
                icon = Icons.Rounded.Redo,
                contentDescription = stringResource(R.string.cd_redo),
                onClick = UndoRedoAction(isCollaborationMode, context, coroutineScope, canvasViewModel),
                modifier = Modifier
                    .size(functionButtonSize)
                    .alpha(if (canvasViewModel.canvasState.value.canRedo) 1f else 0.5f),
                iconSize = (30.dp - shrinkBy),
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        // A tap goes to the clear action, which receives the confirm-dialog flag and the tool
        // config. A long press only receives the settings flag.
        FunctionButton(
            icon = Icons.Outlined.Delete,
            contentDescription = stringResource(R.string.cd_clear),
            onClick = DeleteDrawingLayerAction(toolConfig, showDeleteDrawingLayerConfirm, coroutineScope, canvasViewModel),
            onLongClick = ShowDeleteDrawingLayerSettingsAction(showDeleteDrawingLayerSettings),
            modifier = Modifier.size(functionButtonSize),
            iconSize = (30.dp - shrinkBy),
        )
        Spacer(modifier = Modifier.width(8.dp))
        // This icon is drawn 1 dp larger than the other function buttons, which use `30.dp -
        // shrinkBy`.
        FunctionButton(
            icon = Icons.Outlined.ViewInAr,
            contentDescription = stringResource(R.string.open_all_tools),
            onClick = ShowAllToolsAction(showAllTools),
            modifier = Modifier.size(functionButtonSize),
            iconSize = (31.dp - shrinkBy),
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The primary pen always uses the last quick color. For example, five quick colors give
        // index 4.
        val quickColors = bottomToolbarState.value.quickColors
        // With an empty list, `lastIndex` is -1. It is clamped to 0, so the index stays valid for
        // the selection check and the actions.
        val primaryColorIndex = quickColors.lastIndex.coerceAtLeast(0)
        // When the list is empty, `getOrNull(0)` yields null, and the pen shows the tools view
        // model's current color instead.
        val primaryColor = quickColors.getOrNull(primaryColorIndex) ?: toolsViewModel.currentColor
        // The pen counts as selected when the toolbar's selected color index equals the primary
        // index. Tap and long press both target that same index.
        PenButton(
            color = primaryColor,
            isSelected = bottomToolbarState.value.selectedColorIndex == primaryColorIndex,
            isLastPen = true,
            onClick = PenColorSelectAction(
                focusedPenIndex = primaryColorIndex,
                toolsViewModel = toolsViewModel,
                context = context,
                canvasViewModel = canvasViewModel,
                proViewModel = proViewModel,
                longPressColorIndex = longPressColorIndex,
                showColorPicker = showColorPicker,
            ),
            onLongClick = ColorLongPressAction(
                focusedPenIndex = primaryColorIndex,
                longPressColorIndex = longPressColorIndex,
                showColorPicker = showColorPicker,
            ),
            modifier = Modifier.size(penButtonSize),
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The eraser shows as selected only while the eraser is the primary tool in the current
        // tool config.
        EraserButton(
            isSelected = toolConfig.value.primaryTool == ToolType.Eraser,
            onClick = EraserSelectAction(toolsViewModel, context),
            onLongClick = EraserSettingsAction(toolsViewModel),
            modifier = Modifier.size(penButtonSize),
        )
        // The stroke slot appears only with at least three quick widths, because it is fixed to
        // index 2.
        if (bottomToolbarState.value.quickStrokeWidths.size > 2) {
            Spacer(modifier = Modifier.width(4.dp))
            val strokeIndex = 2
            val isSelected = bottomToolbarState.value.selectedStrokeWidthIndex == strokeIndex
            // This is the main slot only when index 2 is also the last width, which means exactly
            // three widths. With four or more it is not.
            val isMainSlot = strokeIndex == bottomToolbarState.value.quickStrokeWidths.size - 1
            // If fewer icon sizes than index 2 are supplied, the last size is used.
            val strokeIconSize = strokeIconSizes.getOrElse(strokeIndex) { strokeIconSizes.last() }
            // The `pointerInput` key is `Unit`, so the gesture block starts once and is not
            // restarted on recomposition. `bottomToolbarState` is passed as a `State` object
            // rather than a snapshot of its value.
            Box(
                modifier = Modifier
                    .size(strokeSlotSize)
                    .pointerInput(Unit) {
                        // `StrokeWidthTapGestures` builds a handler that is then invoked with this
                        // pointer-input scope as its receiver. That handler processes the taps and
                        // long presses on the slot.
                        StrokeWidthTapGestures(
                            focusedStrokeWidthIndex = strokeIndex,
                            longPressStrokeWidthIndex = longPressStrokeWidthIndex,
                            showStrokeWidthPicker = showStrokeWidthPicker,
                            isLastSize = isMainSlot,
                            toolsViewModel = toolsViewModel,
                            context = context,
                            canvasViewModel = canvasViewModel,
                            proViewModel = proViewModel,
                            bottomToolbarState = bottomToolbarState,
                        ).invoke(this)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // A white filled circle of the same size, shifted by `strokeIconOffset` on both
                // axes, sits beneath the radio icon as a backing.
                Icon(
                    Icons.Rounded.Circle,
                    "Stroke Width",
                    modifier = Modifier
                        .size(strokeIconSize)
                        .offset(strokeIconOffset, strokeIconOffset),
                    tint = Color.White,
                )
                // The radio icon is drawn checked when the toolbar's selected stroke-width index
                // is 2 and unchecked otherwise.
                Icon(
                    if (isSelected) Icons.Rounded.RadioButtonChecked else Icons.Rounded.RadioButtonUnchecked,
                    "Stroke Width",
                    modifier = Modifier.size(strokeIconSize),
                    tint = ColorSpace.defaultIconColor,
                )
            }
        }
    }
}
