/*
 * Shows a stroke-width picker whose chosen value lives in one local state, seeded from
 * initialWidth and shared by the preview, the numeric label, the slider and the preset grid.
 * Dragging the slider only changes that local value. The width is reported through
 * onWidthSelected, always followed by onDismiss, from three places: the action lambda given to
 * DialogTitleBar, a tap on the preview circle, or a tap on a preset. WidthPresetItem draws each
 * preset as a dot inside a ring, with its number underneath.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.components.DialogTitleBar
import cn.ralbelio.whiteboard.util.DisplayUtils
import kotlin.math.roundToInt

@Composable
fun StrokeWidthPickerDialog(
    initialWidth: Float,
    initialColor : Color,
    onWidthSelected: (Float) -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key, so if the caller later passes a different initialWidth while the dialog
    // stays composed, the dialog keeps its own value.
    var currentWidth by remember { mutableStateOf(initialWidth) }

    Column(
        modifier = Modifier
            .fillMaxWidth(DisplayUtils.widthFraction(LocalContext.current))
            .fillMaxHeight(DisplayUtils.heightFraction(LocalContext.current,0.7f))
            .padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top Bar
        DialogTitleBar(stringResource(R.string.stroke_width), {
            // The width is reported before dismissing, so the caller receives the value while the
            // dialog is still present.
            onWidthSelected(currentWidth)
            onDismiss()
        })

        Spacer(modifier = Modifier.height(15.dp))

        // Preview Circle
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(Color(0xFFF5F5F5))
                .border(1.dp, Color(0xFFE0E0E0), CircleShape)
                .clickable {
                    onWidthSelected(currentWidth)
                    onDismiss()
                },
            contentAlignment = Alignment.Center
        ) {
            // The inner dot's diameter is half the width in dp: the slider maximum of 64 gives
            // 32dp, which fits inside the 42dp outer circle, and 1 gives a 0.5dp dot.
            Box(
                modifier = Modifier
                    .size((currentWidth / 2).dp)
                    .clip(CircleShape)
                    .background(initialColor)
            )
        }

        // The label is rounded to one decimal place: 12.37 becomes 123.7, rounds to 124, and
        // divided by 10f shows as 12.4 px.
        Text(
            text = "${(currentWidth * 10).roundToInt() / 10f} px",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(top = 12.dp)
        )

        // The slider below has 630 steps over 1..64, which gives 632 stop positions, about 0.0998
        // apart (63 / 631).
        Spacer(modifier = Modifier.height(24.dp))

        // Slider
        Slider(
            value = currentWidth,
            onValueChange = { currentWidth = it },
            valueRange = 1f..64f,
            modifier = Modifier.fillMaxWidth(),
            steps = 630,
            colors = SliderDefaults.colors(
                thumbColor = MaterialTheme.colorScheme.secondary
            )
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Common widths
        Text(
            text = stringResource(R.string.common_widths),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier
                .align(Alignment.Start)
                .padding(bottom = 12.dp)
        )

        // A preset is highlighted when the current width rounds to it. For example, 7.6 highlights
        // 8; 6.7 rounds to 7, which is not in the list, so nothing is highlighted; and any value
        // from 32.5 up matches no preset.
        val presetWidths = listOf(1, 2, 3, 4, 5, 6, 8, 10, 12, 14, 16, 18, 20, 24, 28, 32)
        // weight(1f) gives the grid whatever height is left in the fixed-height column, so the
        // presets scroll inside it. Adaptive fits as many columns of at least 72dp as the width
        // allows.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 72.dp),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(4.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A preset tap first sets the state, so the reported width is exactly the integer
            // preset as a Float, then the dialog is closed.
            items(presetWidths) { width ->
                WidthPresetItem(
                    width = width,
                    color = MaterialTheme.colorScheme.primary,
                    isSelected = currentWidth.roundToInt() == width,
                    onClick = {
                        currentWidth = width.toFloat()
                        onWidthSelected(currentWidth)
                        onDismiss()
                    }
                )
            }
        }

        Spacer(modifier = Modifier.height(35.dp))
    }
}

/**
 * Draws one preset as a 32dp ring holding a dot, with its number below. Selection changes the ring
 * fill, the border's thickness and colour, and the label colour.
 */
@Composable
private fun WidthPresetItem(
    width: Int,
    color: Color,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The whole column is clickable, so tapping either the ring or the number triggers onClick.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.clickable(onClick = onClick)
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (isSelected) Color(0xFFE3F2FD) else Color(0xFFF5F5F5))
                .border(
                    width = if (isSelected) 2.dp else 1.dp,
                    color = if (isSelected) MaterialTheme.colorScheme.primary else Color(0xFFE0E0E0),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The dot's diameter equals the preset value in dp, so 32 fills the 32dp ring
            // completely and 1 draws a 1dp dot.
            Box(
                modifier = Modifier
                    .size(width.dp)
                    .clip(CircleShape)
                    .background(color)
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "$width",
            color = if (isSelected) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
