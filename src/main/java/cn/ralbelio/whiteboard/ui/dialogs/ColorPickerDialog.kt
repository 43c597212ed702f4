/*
 * Lets the user pick a pen color, either by tapping swatches in fixed rows or by tuning hue,
 * saturation and brightness sliders. ColorPickerDialog holds two pieces of state: the mode flag
 * and the latest custom color. In swatch mode, each tap reports its color and then dismisses. In
 * editor mode, CustomColorEditor sends a preview at once on each change and commits after a short
 * pause, and the title bar's back action commits the latest color before dismissing.
 * CustomColorSlider and ColorGroup hold no state: the slider passes changes up to its caller, and
 * ColorGroup lays one list out as a row of tappable swatches.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.components.CustomPenColorPalette
import cn.ralbelio.whiteboard.ui.components.DialogTitleBar
import cn.ralbelio.whiteboard.util.DisplayUtils
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

// 黑白灰及棕、蓝灰等基础色
private val basicColors = listOf(
    Color.Black,
    Color.DarkGray,
    Color.Gray,
    Color.LightGray,
    Color.White,
    Color(0xFF795548),
    Color(0xFF607D8B),
    Color(0xFF9E9E9E)
)

// 各色系：从浅到深
private val redColors = listOf(
    Color(0xFFFFCDD2), Color(0xFFE57373), Color(0xFFEF5350), Color(0xFFF44336),
    Color(0xFFE53935), Color(0xFFD32F2F), Color(0xFFC62828), Color(0xFFB71C1C)
)
/**
 * Like the other lists here, this holds eight entries, which matches the eight fixed columns
 * ColorGroup uses for one row.
 */
private val pinkColors = listOf(
    Color(0xFFFCE4EC), Color(0xFFF8BBD0), Color(0xFFF48FB1), Color(0xFFF06292),
    Color(0xFFEC407A), Color(0xFFE91E63), Color(0xFFD81B60), Color(0xFFC2185B)
)
private val purpleColors = listOf(
    Color(0xFFE1BEE7), Color(0xFFCE93D8), Color(0xFFBA68C8), Color(0xFF9C27B0),
    Color(0xFF8E24AA), Color(0xFF7B1FA2), Color(0xFF6A1B9A), Color(0xFF4A148C)
)
private val blueColors = listOf(
    Color(0xFFBBDEFB), Color(0xFF90CAF9), Color(0xFF64B5F6), Color(0xFF2196F3),
    Color(0xFF1E88E5), Color(0xFF1976D2), Color(0xFF1565C0), Color(0xFF0D47A1)
)
private val cyanColors = listOf(
    Color(0xFFB2EBF2), Color(0xFF80DEEA), Color(0xFF4DD0E1), Color(0xFF00BCD4),
    Color(0xFF00ACC1), Color(0xFF0097A7), Color(0xFF00838F), Color(0xFF006064)
)
private val greenColors = listOf(
    Color(0xFFC8E6C9), Color(0xFFA5D6A7), Color(0xFF81C784), Color(0xFF4CAF50),
    Color(0xFF43A047), Color(0xFF388E3C), Color(0xFF2E7D32), Color(0xFF1B5E20)
)
private val yellowColors = listOf(
    Color(0xFFFFF9C4), Color(0xFFFFF59D), Color(0xFFFFF176), Color(0xFFFFEB3B),
    Color(0xFFFDD835), Color(0xFFFBC02D), Color(0xFFF9A825), Color(0xFFF57F17)
)
private val orangeColors = listOf(
    Color(0xFFFFE0B2), Color(0xFFFFCC80), Color(0xFFFFB74D), Color(0xFFFF9800),
    Color(0xFFFB8C00), Color(0xFFF57C00), Color(0xFFEF6C00), Color(0xFFE65100)
)

/**
 * Shows the swatch screen or the custom editor in one scrollable column. Every swatch or palette
 * pick reports its color before calling onDismiss, so callers see the selection while the dialog
 * is still in composition.
 */
@Composable
fun ColorPickerDialog(
    initialCustomColor: Color,
    onColorSelected: (Color) -> Unit,
    onCustomColorPreview: (Color) -> Unit,
    onCustomColorCommit: (Color) -> Unit,
    onDismiss: () -> Unit,
    onPinColorPalette: () -> Unit = {},
    initialShowCustomColorEditor: Boolean = false
) {
    val scrollState = rememberScrollState()
    // Read only on first composition, so later changes to initialShowCustomColorEditor do not
    // switch modes. Once the editor is open, nothing here returns to the swatch screen; the title
    // back action dismisses instead.
    var showCustomColorEditor by remember { mutableStateOf(initialShowCustomColorEditor) }
    // Captured once, so the editor keeps its starting color even if the caller passes a new
    // initialCustomColor on recomposition.
    val initialColor = remember { initialCustomColor }
    // Tracks the editor's latest preview or commit. If no slider was moved, it still equals
    // initialColor, and back commits that unchanged color.
    var currentCustomColor by remember { mutableStateOf(initialColor) }
    // The editor commits only after a pause. Committing here makes sure a change made just before
    // leaving is not lost when back is pressed within that pause.
    val handleTitleBack = {
        if (showCustomColorEditor) {
            onCustomColorCommit(currentCustomColor)
        }
        onDismiss()
    }

    // verticalScroll lets the swatch rows overflow the fraction-limited height (the 0.7f passed to
    // DisplayUtils) and still be reached.
    Column(
        modifier = Modifier
            .fillMaxWidth(DisplayUtils.widthFraction(LocalContext.current))
            .fillMaxHeight(DisplayUtils.heightFraction(LocalContext.current, .7f))
            .padding(horizontal = 15.dp, vertical = 0.dp)
            .verticalScroll(scrollState)
            .testTag("color_picker_dialog"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        DialogTitleBar(
            title = stringResource(if (showCustomColorEditor) R.string.custom_color else R.string.color_picker_title),
            onDismiss = handleTitleBack
        )

        if (showCustomColorEditor) {
            Spacer(modifier = Modifier.height(15.dp))
            // Both callbacks update currentCustomColor first, so handleTitleBack always commits
            // the newest value the editor produced.
            CustomColorEditor(
                initialColor = initialColor,
                onColorPreview = { color ->
                    currentCustomColor = color
                    onCustomColorPreview(color)
                },
                onColorCommit = { color ->
                    currentCustomColor = color
                    onCustomColorCommit(color)
                }
            )
            Spacer(modifier = Modifier.height(35.dp))
        } else {
            // 自定义颜色按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only flips local state; the title and body switch on the next recomposition.
                TextButton(onClick = {
                    showCustomColorEditor = true
                }) {
                    Text(stringResource(R.string.custom_color))
                }
            }
            Spacer(modifier = Modifier.height(10.dp))

            // 基础颜色
            ColorGroup(basicColors) { color ->
                onColorSelected(color)
                onDismiss()
            }

            Spacer(modifier = Modifier.height(16.dp))
            ColorGroup(redColors) { color ->
                onColorSelected(color)
                onDismiss()
            }

            Spacer(modifier = Modifier.height(16.dp))
            ColorGroup(pinkColors) { color ->
                onColorSelected(color)
                onDismiss()
            }

            Spacer(modifier = Modifier.height(16.dp))
            ColorGroup(purpleColors) { color ->
                onColorSelected(color)
                onDismiss()
            }

            Spacer(modifier = Modifier.height(16.dp))
            ColorGroup(blueColors) { color ->
                onColorSelected(color)
                onDismiss()
            }

            Spacer(modifier = Modifier.height(16.dp))
            ColorGroup(cyanColors) { color ->
                onColorSelected(color)
                onDismiss()
            }

            Spacer(modifier = Modifier.height(16.dp))
            ColorGroup(greenColors) { color ->
                onColorSelected(color)
                onDismiss()
            }

            Spacer(modifier = Modifier.height(16.dp))
            ColorGroup(yellowColors) { color ->
                onColorSelected(color)
                onDismiss()
            }

            Spacer(modifier = Modifier.height(16.dp))
            ColorGroup(orangeColors) { color ->
                onColorSelected(color)
                onDismiss()
            }

            // Receives the raw initialCustomColor parameter, not the remembered copy, so it
            // follows whatever the caller currently passes. Pinning calls onPinColorPalette and
            // then closes the dialog.
            CustomPenColorPalette(
                initialColor = initialCustomColor,
                onColorSelected = { color ->
                    onColorSelected(color)
                    onDismiss()
                },
                onPin = {
                    onPinColorPalette()
                    onDismiss()
                }
            )
            Spacer(modifier = Modifier.height(35.dp))
        }
    }
}

/**
 * Converts initialColor to HSV, edits the three components with sliders, and rebuilds the color on
 * every recomposition. Callbacks fire only after the user has moved a slider.
 */
@Composable
fun CustomColorEditor(
    initialColor: Color,
    onColorPreview: (Color) -> Unit,
    onColorCommit: (Color) -> Unit
) {
    // colorToHSV fills hue in 0..360 and saturation and value in 0..1, which match the slider
    // ranges below.
    val initialHsv = remember(initialColor) {
        FloatArray(3).also { hsv ->
            android.graphics.Color.colorToHSV(initialColor.toArgb(), hsv)
        }
    }
    // Keyed on initialColor: a different starting color resets all three components and the dirty
    // flag together.
    var hue by remember(initialColor) { mutableStateOf(initialHsv[0]) }
    var saturation by remember(initialColor) { mutableStateOf(initialHsv[1]) }
    var brightness by remember(initialColor) { mutableStateOf(initialHsv[2]) }
    // Stays false until the first slider move, so opening the editor does not preview or commit
    // the untouched starting color.
    var dirty by remember(initialColor) { mutableStateOf(false) }

    // HSVToColor produces a fully opaque color, so any alpha in initialColor is dropped once the
    // user edits.
    val pickedColor = Color(android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, brightness)))

    // Restarts only when pickedColor actually changes. At saturation 0, for example, every hue
    // gives the same gray, so moving the hue slider sends no new preview.
    LaunchedEffect(pickedColor) {
        if (dirty) onColorPreview(pickedColor)
    }

    // Debounce: each new pickedColor cancels the previous coroutine while it is still in delay.
    // For example, a drag that emits a color every 16 ms commits only the final color, 180 ms
    // after the last move.
    LaunchedEffect(pickedColor) {
        if (dirty) {
            delay(180)
            onColorCommit(pickedColor)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(pickedColor)
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                    RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.84f)
            ) {
                // The mask drops the alpha byte so only RGB is shown; opaque pure red 0xFFFF0000
                // becomes "#FF0000".
                Text(
                    text = String.format("#%06X", pickedColor.toArgb() and 0xFFFFFF),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }

        // The displayed value is rounded. A hue of 359.6 shows as "360", which colorToHSV would
        // report as hue 0.
        CustomColorSlider(
            label = stringResource(R.string.custom_color_hue),
            valueText = hue.roundToInt().toString(),
            value = hue,
            valueRange = 0f..360f
        ) {
            // Setting dirty in the same callback as the value lets the relaunched effects act on
            // this change.
            dirty = true
            hue = it
        }

        // Shown as a rounded percentage: 0.456 appears as "46%".
        CustomColorSlider(
            label = stringResource(R.string.custom_color_saturation),
            valueText = "${(saturation * 100f).roundToInt()}%",
            value = saturation,
            valueRange = 0f..1f
        ) {
            dirty = true
            saturation = it
        }

        CustomColorSlider(
            label = stringResource(R.string.custom_color_brightness),
            valueText = "${(brightness * 100f).roundToInt()}%",
            value = brightness,
            valueRange = 0f..1f
        ) {
            dirty = true
            brightness = it
        }
    }
}

/**
 * Holds no value of its own. The caller must store the value passed to onValueChange and pass it
 * back, or the thumb will not move.
 */
@Composable
private fun CustomColorSlider(
    label: String,
    valueText: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.76f),
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                valueText,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
                style = MaterialTheme.typography.labelMedium
            )
        }
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = valueRange
        )
    }
}

/**
 * Renders one color list as tappable swatches and reports the tapped color through
 * onColorSelected.
 */
@Composable
private fun ColorGroup(
    colors: List<Color>,
    onColorSelected: (Color) -> Unit
) {
    Column(
        horizontalAlignment = Alignment.Start,
    ) {
        // The fixed 32dp height shows a single grid row, so at eight columns it fits exactly the
        // eight entries each list above holds.
        LazyVerticalGrid(
            columns = GridCells.Fixed(8),
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(colors) { color ->
                // 色块只占格子中间一部分，外围便于点触
                val circleSize = 18.dp
                // clickable is placed before padding, so the whole 32dp-tall cell is the touch
                // target. The padding of (32 - 18) / 2 = 7dp on each side leaves an 18dp-tall
                // swatch, as wide as the cell minus 14dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp)
                        .clickable(role = Role.Button) { onColorSelected(color) }
                        .padding((32.dp - circleSize) / 2)
                ) {
                    // The thin gray border keeps light swatches such as white visible against a
                    // light surface.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(color, RoundedCornerShape(4.dp))
                            .border(
                                width = 0.5.dp,
                                color = Color(0xFF888888),
                                shape = RoundedCornerShape(4.dp)
                            )
                    )
                }
            }
        }
    }
}
