/*
 * Draws the whiteboard's bottom toolbar as one composable row: quick-colour pens, an eraser and
 * stroke-width slots on the left, and background, export and more-options buttons on the right.
 * Every input is a constructor field, and the class renders when invoked inside composition, so
 * callers build it from their current state and call it like a composable function. Displayed
 * state is read from bottomToolbarState and toolConfig. Taps and long presses go to action objects
 * that receive the view models and the shared MutableState flags, and those flags
 * (showColorPicker, showStrokeWidthPicker, showBGTools, showExport, showMoreOptions) are how this
 * row asks other UI to open. When isFocused is true, only the last pen, the eraser and the width
 * slot at index 2 remain.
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
 * The State fields are read through .value inside invoke, so a change to them recomposes the
 * toolbar. The MutableState fields are written only by the actions and buttons here, and the pen
 * and width actions share them with whatever shows the pickers. strokeIconSizes must hold at least
 * one entry, because the width slots fall back to its last() element.
 */
internal class BottomToolbarContent(
    private val isFocused: Boolean,
    private val penButtonSize: Dp,
    private val bottomToolbarState: State<BottomToolbarState>,
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
    private val canvasViewModel: CanvasViewModel,
    private val proViewModel: ProViewModel,
    private val longPressColorIndex: MutableState<Int>,
    private val showColorPicker: MutableState<Boolean>,
    private val toolConfig: State<ToolConfig>,
    private val strokeSlotSize: Dp,
    private val longPressStrokeWidthIndex: MutableState<Int>,
    private val showStrokeWidthPicker: MutableState<Boolean>,
    private val strokeIconSizes: List<Dp>,
    private val strokeIconOffset: Dp,
    private val functionButtonSize: Dp,
    private val showBGTools: MutableState<Boolean>,
    private val showExport: MutableState<Boolean>,
    private val showMoreOptions: MutableState<Boolean>,
) {
    /**
     * Declared as an operator so a held instance is called as content() from a composable scope.
     */
    @Composable
    operator fun invoke() {

        // SpaceBetween with a left group weighted 1f makes the left group take all width the right
        // buttons do not need, so the function buttons keep their own width and sit at the end.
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
                    // The slot index is passed to both actions so they know which quick colour to
                    // select or edit.
                    bottomToolbarState.value.quickColors.forEachIndexed { index, color ->
                        val isLast = index == bottomToolbarState.value.quickColors.size - 1
                        // When focused, every pen but the last is skipped; with four colours only
                        // index 3 is drawn. An empty colour list draws no pens.
                        if (!isFocused || isLast) {
                            // A pen is marked selected only when its position equals
                            // selectedColorIndex, so an index outside the list leaves no pen
                            // selected.
                            val selected = bottomToolbarState.value.selectedColorIndex == index
                            // The last pen is the more-colours entry: its tap also opens the
                            // colour picker for the last slot.
                            PenButton(
                                color = color,
                                isSelected = selected,
                                isLastPen = isLast,
                                onClick = QuickColorSelectAction(
                                    isLast,
                                    toolsViewModel,
                                    index,
                                    context,
                                    canvasViewModel,
                                    proViewModel,
                                    bottomToolbarState,
                                    longPressColorIndex,
                                    showColorPicker
                                ),
                                onLongClick = QuickColorLongPressAction(index, longPressColorIndex, showColorPicker),
                                modifier = Modifier.size(penButtonSize)
                            )
                        }
                    }
                }

                // Eraser button
                EraserButton(
                    isSelected = toolConfig.value.primaryTool == ToolType.Eraser,
                    onClick = QuickEraserSelectAction(toolsViewModel, context),
                    onLongClick = QuickEraserSettingsAction(toolsViewModel),
                    modifier = Modifier.size(penButtonSize)
                )

                // Fixed gap between the eraser and the first width slot.
                Spacer(Modifier.width(4.dp))

                // Stroke width indicators
                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Only positions are used here; each slot's drawn size comes from
                    // strokeIconSizes at the same position, not from the stored width value.
                    bottomToolbarState.value.quickStrokeWidths.forEachIndexed { index, _ ->
                        val selected = bottomToolbarState.value.selectedStrokeWidthIndex == index
                        // isLast is passed to the gesture handler so that tapping the final slot
                        // also opens the width picker.
                        val isLast = index == bottomToolbarState.value.quickStrokeWidths.size - 1
                        // When focused, only the slot at index 2 is kept, whatever the list
                        // length, so a list of fewer than three widths then shows no width slot.
                        if (!isFocused || index == 2) {
                            Box(
                                modifier = Modifier
                                    .size(strokeSlotSize)
                                    .pointerInput(Unit) {
                                        // Keyed on Unit, so the gesture detector is kept across
                                        // recompositions rather than restarted for each one. A
                                        // long press opens the width picker for this slot; a tap
                                        // selects the width, and the last slot also opens the
                                        // picker.
                                        StrokeWidthTapGestures(
                                            index,
                                            longPressStrokeWidthIndex,
                                            showStrokeWidthPicker,
                                            isLast,
                                            toolsViewModel,
                                            context,
                                            canvasViewModel,
                                            proViewModel,
                                            bottomToolbarState
                                        ).invoke(this)
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // For example, with three icon sizes and five widths, indices 0 to
                                // 2 use their own size while indices 3 and 4 both use the third
                                // size.
                                val strokeIconSize =
                                    if (index >= 0 && index <= strokeIconSizes.lastIndex) {
                                        strokeIconSizes[index]
                                    } else {
                                        // Out of range: fall back to the last icon size
                                        strokeIconSizes.last()
                                    }

                                // Box stacks its children in order, so this white disc is drawn
                                // first, under the radio icon, shifted right and down by
                                // strokeIconOffset when that offset is positive.
                                Icon(
                                    imageVector = Icons.Rounded.Circle,
                                    contentDescription = "Stroke Width",
                                    modifier = Modifier
                                        .size(strokeIconSize)
                                        .offset(strokeIconOffset, strokeIconOffset),
                                    tint = Color.White
                                )
                                // Drawn on top at the same size and unshifted; it shows the
                                // checked form only for the selected width and uses the theme's
                                // default icon colour.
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
                // Spaced 4 dp apart. The background button toggles its flag, so a second tap hides
                // the tools, while export and more options only set their flags to true and leave
                // clearing them to the UI that reads them.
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
