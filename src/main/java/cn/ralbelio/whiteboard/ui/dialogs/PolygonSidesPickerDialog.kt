/*
 * Shows a picker for a polygon's side count, from 3 to 100, using a slider and a grid of presets
 * for 3 to 12 sides. The chosen count lives only in the local currentSides state until it is
 * committed. Three paths commit it: the title bar action, the round indicator, and a preset tap.
 * Each path calls onSidesSelected with the count and then onDismiss, in that order. Moving the
 * slider only updates the local state, so nothing is reported until one of those three paths is
 * used.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.components.DialogTitleBar
import cn.ralbelio.whiteboard.util.DisplayUtils
import kotlin.math.roundToInt

/**
 * 多边形边数选择对话框
 *
 * 允许用户选择多边形的边数（3-100），提供选择预设和滑块。
 */
@Composable
fun PolygonSidesPickerDialog(
    initialSides: Int = 5,
    onSidesSelected: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // The context is needed only by DisplayUtils to size the dialog as fractions of the display
    // width and height.
    val context = LocalContext.current
    // 当前边数
    var currentSides by remember { mutableStateOf(initialSides) }

    // The column scrolls vertically because its height is capped at a fraction of the display
    // (0.7f is passed as the default) and its content can be taller on short screens.
    Column(
        modifier = Modifier
            .fillMaxWidth(DisplayUtils.widthFraction(context))
            .fillMaxHeight(DisplayUtils.heightFraction(context, 0.7f))
            .padding(horizontal = 15.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The lambda passed here commits the current count and then closes the dialog.
        DialogTitleBar(
            stringResource(R.string.set_polygon_sides),
            {
                // The value is reported before dismissal so the caller has it before the dialog
                // goes away.
                onSidesSelected(currentSides)
                onDismiss()
            }
        )

        Spacer(modifier = Modifier.height(15.dp))

        // 选择指示器
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(Color(0xFFF5F5F5))
                .border(1.dp, Color(0xFFE0E0E0), CircleShape)
                .clickable {
                    // Tapping the indicator circle commits the same way as the title bar action,
                    // using whatever count the slider or a preset last set.
                    onSidesSelected(currentSides)
                    onDismiss()
                },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = currentSides.toString(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineMedium
            )
        }

        // The sides_shape string is formatted with the current count, so it updates live as the
        // slider moves.
        Text(
            text = stringResource(R.string.sides_shape, currentSides),
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )

        // The slider below covers 3 to 100, which is 98 integer values. steps = 96 counts only the
        // stops between the two ends, so 96 + 2 = 98 positions, one per integer. onValueChange
        // rounds each reported float, for example 7.4 to 7 and 7.6 to 8, so currentSides stays a
        // whole number.
        Spacer(modifier = Modifier.height(24.dp))

        // 边数滑块
        Slider(
            value = currentSides.toFloat(),
            onValueChange = { currentSides = it.roundToInt() },
            modifier = Modifier.fillMaxWidth(),
            valueRange = 3f..100f,
            steps = 96, // 3-100 的整数步进
            colors = SliderDefaults.colors(
                thumbColor = MaterialTheme.colorScheme.secondary,
            )
        )

        Spacer(modifier = Modifier.height(24.dp))

        // 预设边数标题
        Text(
            text = stringResource(R.string.common_sides),
            modifier = Modifier
                .align(Alignment.Start)
                .padding(bottom = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )

        // 预设边数网格
        val presetSides = listOf(3, 4, 5, 6, 7, 8, 9, 10, 11, 12)
        // The column scrolls, so the grid shows its presets on a short screen too. The number of
        // 72dp-wide columns depends on the dialog width.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(72.dp),
            modifier = Modifier.heightIn(max = 300.dp),
            contentPadding = PaddingValues(4.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A preset is shown as selected only when currentSides equals its value, so a count
            // above 12 set by the slider highlights none of them. On a tap the state is set first,
            // so onSidesSelected receives the tapped value: tapping 8 while the count is 5 reports
            // 8, then dismisses.
            items(presetSides) { sides ->
                val isSelected = currentSides == sides
                SidesPresetItem(
                    sides = sides,
                    isSelected = isSelected,
                    onClick = {
                        currentSides = sides
                        onSidesSelected(currentSides)
                        onDismiss()
                    }
                )
            }
        }

        Spacer(modifier = Modifier.height(15.dp))

        // The hint text sits below the grid, centred and padded apart from the presets.
        Text(
            text = stringResource(R.string.set_polygon_sides_hint),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )

        Spacer(modifier = Modifier.height(35.dp))
    }
}

/**
 * Draws one preset as a clickable column: a numbered circle with its shape name below it, and the
 * whole column forwards clicks to onClick.
 */
@Composable
private fun SidesPresetItem(sides: Int, isSelected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable {
            onClick()
        },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When the item is selected, the circle gets a light blue fill, a 2dp primary-colour
        // border and primary-coloured text. Otherwise it gets a grey fill and a 1dp grey border.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(if (isSelected) 0xFFE3F2FD else 0xFFF5F5F5))
                .border(
                    if (isSelected) 2.dp else 1.dp,
                    if (isSelected) MaterialTheme.colorScheme.primary else Color(0xFFE0E0E0),
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = sides.toString(),
                color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium
            )
        }

        Spacer(modifier = Modifier.height(4.dp))

        // Counts 3 to 12 map to their named shape strings. Any other count falls to
        // sides_shape_unknown, which is formatted with the number.
        val label = when (sides) {
            3 -> stringResource(R.string.triangle)
            4 -> stringResource(R.string.quadrilateral)
            5 -> stringResource(R.string.pentagon)
            6 -> stringResource(R.string.hexagon)
            7 -> stringResource(R.string.heptagon)
            8 -> stringResource(R.string.octagon)
            9 -> stringResource(R.string.nonagon)
            10 -> stringResource(R.string.decagon)
            11 -> stringResource(R.string.hendecagon)
            12 -> stringResource(R.string.dodecagon)
            else -> stringResource(R.string.sides_shape_unknown, sides)
        }

        // The label colour also follows selection, secondary when selected and tertiary otherwise,
        // matching the circle's state above it.
        Text(
            text = label,
            color = if (isSelected) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
