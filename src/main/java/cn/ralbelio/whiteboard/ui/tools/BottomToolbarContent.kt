package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilterNone
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material.icons.rounded.Circle
import androidx.compose.material.icons.rounded.RadioButtonChecked
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.components.FunctionButton
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.theme.ColorSpace
import cn.ralbelio.whiteboard.ui.tools.data.ToolConfig
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

/**
 * Holds the state and callbacks the bottom toolbar needs. All panel visibility goes through the
 * passed MutableState values and the ToolsViewModel status, so this class keeps no state of its
 * own.
 */
private class BottomToolbarContent(
    private val isFocused: Boolean,
    private val penButtonSize: Dp,
    private val bottomToolbarState: State<BottomToolbarState>,
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
    private val canvasViewModel: CanvasViewModel,
    private val proViewModel: ProViewModel,
    private val longPressColorIndex: MutableState<Int?>,
    private val showColorPicker: MutableState<Boolean>,
    private val toolConfig: State<ToolConfig>,
    private val strokeSlotSize: Dp,
    private val longPressStrokeWidthIndex: MutableState<Int?>,
    private val showStrokeWidthPicker: MutableState<Boolean>,
    private val strokeIconSizes: List<Dp>,
    private val strokeIconOffset: Dp,
    private val functionButtonSize: Dp,
    private val showBGTools: MutableState<Boolean>,
    private val showExport: MutableState<Boolean>,
    private val showMoreOptions: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {

        // The left group takes weight 1f, so SpaceBetween pins the function buttons to the right
        // edge.
        Row(
            modifier = Modifier
                .padding(horizontal = 1.dp, vertical = 10.dp)
                .fillMaxWidth()
                .background(Color.Transparent),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Left pen buttons and stroke width indicator
            Row(
                modifier = Modifier
                    .weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Pen buttons group
                Row(
                    modifier = Modifier.wrapContentWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    // Each quick color gets a pen button; the selected one is matched by index,
                    // not by color value.
                    bottomToolbarState.value.quickColors.forEachIndexed { index, color ->
                        val isLast = index == bottomToolbarState.value.quickColors.size - 1
                        // While focused only the last pen button is drawn, so the pen-type entry
                        // stays reachable and the color slots are hidden.
                        if (!isFocused || isLast) {
                            val selected = bottomToolbarState.value.selectedColorIndex == index
                            PenButton(
                                color = color,
                                selected = selected,
                                isLast = isLast,
                                onClick = self@{
                                    // The last quick color slot does not pick a color: it opens
                                    // the pen-type panel or, for ColorBlaster, the stamps panel.
                                    if (isLast) {
                                        if (toolsViewModel.primaryToolConfig.value.primaryTool == ProPenTools.ColorBlaster) {
                                            // ColorBlaster switches to PEN_STAMPS only when stamps
                                            // exist and that panel is not already open; a second
                                            // tap returns to PEN.
                                            if (bottomToolbarState.value.stamps != null && bottomToolbarState.value.status != Bottom.PEN_STAMPS) {
                                                toolsViewModel.updatePrimaryToolState(state = ToolStatePatch(status = Bottom.PEN_STAMPS))
                                            } else {
                                                toolsViewModel.updatePrimaryToolState(state = ToolStatePatch(status = Bottom.PEN))
                                            }
                                        } else {
                                            // Pro pen types are gated; when the check fails the
                                            // advance tip is shown and the status falls back to
                                            // PEN.
                                            if (ProUtils.canUseTool(
                                            context,
                                            Screen.ProPenTypeSelector,
                                            canvasViewModel,
                                            proViewModel
                                            ) ) {
                                                toolsViewModel.updatePrimaryToolState(state = ToolStatePatch(status = Bottom.ProPenType))
                                            } else {
                                                canvasViewModel.showAdvanceTip()
                                                toolsViewModel.updatePrimaryToolState(state = ToolStatePatch(status = Bottom.PEN))
                                            }
                                        }
                                    } else {
                                        // A tap on the already selected color toggles the color
                                        // picker for that slot instead of just reselecting it;
                                        // selectColor still runs below.
                                        if (bottomToolbarState.value.selectedColorIndex == index) {
                                            longPressColorIndex.value = index
                                            showColorPicker.value = !showColorPicker.value
                                        }
                                        toolsViewModel.selectColor(index)
                                        // The selection is read again here, after
                                        // selectColor(index) has run, so the PEN status patch
                                        // depends on what bottomToolbarState holds at that point.
                                        if (bottomToolbarState.value.selectedColorIndex != index) toolsViewModel.updatePrimaryToolState(
                                            state = ToolStatePatch(
                                                status = Bottom.PEN
                                            )
                                        )
                                    }
                                },
                                onLongPress = {
                                    longPressColorIndex.value = index
                                    showColorPicker.value = true
                                },
                                modifier = Modifier.size(penButtonSize)
                            )
                        }
                    }
                }

                // Eraser button
                EraserButton(
                    isSelected = toolConfig.value.primaryTool == ToolType.Eraser,
                    onClick = {
                        toolsViewModel.toggleEraser()
                        if (toolsViewModel.primaryToolConfig.value.primaryTool == ToolType.Eraser) {
                            // The status follows the tool as it is after toggleEraser, so the
                            // toggle must run first; turning the eraser off drops back to PEN.
                            toolsViewModel.updatePrimaryToolState(state = ToolStatePatch(status = Bottom.ERASER))
                        } else {
                            toolsViewModel.updatePrimaryToolState(state = ToolStatePatch(status = Bottom.PEN))
                        }
                    },
                    onLongPress = {
                        toolsViewModel.updatePrimaryToolState(state = ToolStatePatch(status = Bottom.ERASER))
                    },
                    modifier = Modifier.size(penButtonSize)
                )

                Spacer(Modifier.width(4.dp))

                // Stroke width indicators
                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.Start
                ) {
                    bottomToolbarState.value.quickStrokeWidths.forEachIndexed { index, _ ->
                        val selected = bottomToolbarState.value.selectedStrokeWidthIndex == index
                        val isLast = index == bottomToolbarState.value.quickStrokeWidths.size - 1
                        // While focused only the stroke slot at index 2 is kept, whichever slot is
                        // last, so the lists must hold at least three entries for any slot to
                        // show.
                        if (!isFocused || index == 2) {
                            Box(
                                modifier = Modifier
                                    .size(strokeSlotSize)
                                    .pointerInput(Unit) {
                                        // Keyed on Unit, so the gesture detector is kept across
                                        // recompositions rather than restarted for each one.
                                        detectTapGestures(
                                            onLongPress = {
                                                longPressStrokeWidthIndex.value = index
                                                showStrokeWidthPicker.value = true
                                            },
                                            onTap = self@{
                                                // Any tap closes an open width picker and records
                                                // the tapped index, even when the tap goes on to
                                                // open the brush-size panel.
                                                showStrokeWidthPicker.value = false
                                                longPressStrokeWidthIndex.value = index

                                                // The last stroke slot opens the brush-size panel
                                                // behind the pro check instead of selecting a width.
                                                if (isLast) {
                                                    if (ProUtils.canUseTool(
                                                            context,
                                                            Screen.BrushSize,
                                                            canvasViewModel,
                                                            proViewModel
                                                        )
                                                    ) {
                                                        toolsViewModel.updatePrimaryToolState(state = ToolStatePatch(status = Bottom.BRUSH_SIZE))
                                                    } else {
                                                        toolsViewModel.updatePrimaryToolState(
                                                            state = ToolStatePatch(
                                                                status = Bottom.PEN
                                                            )
                                                        )
                                                        canvasViewModel.showAdvanceTip()
                                                    }
                                                } else {
                                                    // A regular slot applies its width and returns the
                                                    // status to PEN so any open sub-panel closes.
                                                    toolsViewModel.selectStrokeWidth(index)
                                                    toolsViewModel.updatePrimaryToolState(state = ToolStatePatch(status = Bottom.PEN))
                                                }
                                            }
                                        )
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // Indexes past strokeIconSizes reuse its last size, e.g. four
                                // width slots with three sizes give slot 3 the size of slot 2. An
                                // empty strokeIconSizes makes last() throw NoSuchElementException.
                                val strokeIconSize =
                                    if (index >= 0 && index <= strokeIconSizes.lastIndex) {
                                        strokeIconSizes[index]
                                    } else {
                                        // Out of range: fall back to the last icon size
                                        strokeIconSizes.last()
                                    }

                                // The white circle is drawn first so it sits under the radio icon,
                                // shifted by strokeIconOffset on both axes.
                                Icon(
                                    imageVector = Icons.Rounded.Circle,
                                    contentDescription = "Stroke Width",
                                    modifier = Modifier
                                        .size(strokeIconSize)
                                        .offset(strokeIconOffset, strokeIconOffset),
                                    tint = Color.White
                                )
                                // The checked or unchecked radio icon marks whether this slot is
                                // the selected width.
                                Icon(
                                    if (selected) Icons.Rounded.RadioButtonChecked else Icons.Rounded.RadioButtonUnchecked,
                                    contentDescription = "Stroke Width",
                                    modifier = Modifier
                                        .size(strokeIconSize),
                                    tint = ColorSpace.defaultIconColor
                                )
                            }

                        }
                    }
                }
            }

            // Right function buttons, hidden while focused
            if (!isFocused) {
                // The function buttons are left out entirely while focused, so the left group
                // expands to the full width.
                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Background tools
                    FunctionButton(
                        icon = Icons.Outlined.FilterNone,
                        contentDescription = context.getString(R.string.background),
                        onClick = {
                            showBGTools.value = !showBGTools.value
                        },
                        modifier = Modifier.size(functionButtonSize)
                    )

                    // Export
                    FunctionButton(
                        icon = Icons.Outlined.SystemUpdateAlt,
                        contentDescription = context.getString(R.string.export),
                        onClick = {
                            showExport.value = true
                        },
                        modifier = Modifier.size(functionButtonSize)
                    )

                    // More options
                    FunctionButton(
                        icon = Icons.Outlined.MoreVert,
                        contentDescription = context.getString(R.string.more_options),
                        onClick = {
                            showMoreOptions.value = true
                        },
                        modifier = Modifier.size(functionButtonSize)
                    )
                }
            }
        }
    }
}
