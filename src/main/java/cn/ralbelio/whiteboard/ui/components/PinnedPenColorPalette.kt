/*
 * Shows a floating colour palette panel that the user can drag around a full-size container, with
 * saved swatches, a custom-colour button and a close button. Swatch colours come from a
 * ColorPaletteStore: the store's flow is collected as state, and a synchronous read supplies the
 * starting value. The panel's position is kept as fractions of the free space, so it stays inside
 * the container when the container's size changes. The custom-colour button opens a bottom sheet
 * holding ColorPickerDialog. Previews and commits from that sheet are tracked so that dismissing
 * the sheet commits the last colour shown.
 */
package cn.ralbelio.whiteboard.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.dialogs.ColorPickerDialog
import kotlin.math.roundToInt

/**
 * Hiding the panel is up to the caller through onClose; passing a store replaces the default pen
 * palette store.
 */
@Composable
fun PinnedPenColorPalette(
    currentColor: Color,
    onColorSelected: (Color) -> Unit,
    onCustomColorPreview: (Color) -> Unit,
    onCustomColorCommit: (Color) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    store: ColorPaletteStore? = null,
) {
    val context = LocalContext.current
    // A supplied store wins; otherwise the default pen store is built once per context and store
    // pair rather than on every recomposition.
    val colorStore = remember(context, store) { store ?: penColorPaletteStore(context) }
    val colors = colorStore.colors
    // The synchronous read fills the swatches on the first frame, before the colours flow emits
    // its first value.
    val initialColors = remember(colorStore) { colorStore.read() }
    val persistedColors by colors.collectAsState(initial = initialColors)
    // Both fractions lie in 0..1 of the space left after the palette's size is taken away. With a
    // 1000 px container and a 400 px palette, 0.5 gives an offset of 300 px, which centres the
    // panel.
    var xFraction by rememberSaveable { mutableStateOf(0.5f) }
    var yFraction by rememberSaveable { mutableStateOf(0.65f) }
    // This is zero until the first measurement, so on the first frame the free space is the full
    // container.
    var paletteSize by remember { mutableStateOf(IntSize.Zero) }
    var showCustomColor by rememberSaveable { mutableStateOf(false) }
    // This is the colour the editor opens with. latestCustomColor holds the last previewed or
    // committed colour, which is what a sheet dismissal commits.
    var customColorEditorInitial by remember { mutableStateOf(currentColor) }
    var latestCustomColor by remember { mutableStateOf(currentColor) }

    // Coordinate the dragged palette against its container bounds.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // If the palette is as wide as or wider than the container, coerceAtLeast(0) gives zero
        // here. The panel then sits at the left edge, and the drag handler skips the division.
        val maxX = (constraints.maxWidth - paletteSize.width).coerceAtLeast(0).toFloat()
        val maxY = (constraints.maxHeight - paletteSize.height).coerceAtLeast(0).toFloat()
        // The panel width is capped at 420 dp and otherwise leaves a 24 dp margin, never going
        // below zero.
        Surface(
            modifier = Modifier
                .offset { IntOffset((maxX * xFraction).roundToInt(), (maxY * yFraction).roundToInt()) }
                .width(minOf(420.dp, (maxWidth - 24.dp).coerceAtLeast(0.dp)))
                .onSizeChanged { paletteSize = it }
                .testTag("pinned_pen_palette")
                .pointerInput(Unit) {
                    // Swallow taps on the panel so they do not reach the content below.
                    detectTapGestures { }
                },
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
            tonalElevation = 3.dp,
            shadowElevation = 4.dp,
        ) {
            Row(
                modifier = Modifier.padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .width(20.dp)
                        .height(36.dp)
                        .testTag("pinned_palette_drag_handle")
                        .pointerInput(maxX, maxY) {
                            // Persist position as fractions so restored palettes stay in-bounds.
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                // Pixel deltas are turned into fraction deltas: a 60 px drag with
                                // maxX 600 adds 0.1, clamped to the edges. Keying pointerInput on
                                // maxX and maxY restarts the gesture detector when the bounds
                                // change.
                                if (maxX > 0f) xFraction = (xFraction + dragAmount.x / maxX).coerceIn(0f, 1f)
                                if (maxY > 0f) yFraction = (yFraction + dragAmount.y / maxY).coerceIn(0f, 1f)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.DragIndicator,
                        contentDescription = stringResource(R.string.tool_move_name),
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The swatches are select-only here because onRemove is null. The stored ARGB Int
                // is wrapped into a Color on tap, and the current pen colour is highlighted by its
                // ARGB value.
                ColorPaletteSwatches(
                    colors = persistedColors,
                    enabled = true,
                    onSelect = { onColorSelected(Color(it)) },
                    onRemove = null,
                    modifier = Modifier.weight(1f),
                    tagPrefix = "pinned_palette",
                    selectedColor = currentColor.toArgb(),
                )
                // Each opening reseeds both values from the current pen colour, so a dismissal
                // commits nothing left over from an earlier session.
                ColorPaletteIconButton(
                    tag = "pinned_palette_custom_color",
                    icon = Icons.Outlined.Palette,
                    description = stringResource(R.string.custom_color),
                    onClick = {
                        customColorEditorInitial = currentColor
                        latestCustomColor = currentColor
                        showCustomColor = true
                    },
                )
                ColorPaletteIconButton(
                    tag = "pinned_palette_close",
                    icon = Icons.Outlined.Close,
                    description = stringResource(R.string.close),
                    onClick = onClose,
                )
            }
        }
    }

    // The sheet sits outside the BoxWithConstraints, so the palette's drag offset does not move
    // it.
    if (showCustomColor) {
        // A swipe or scrim dismissal commits latestCustomColor, which turns the last preview into
        // the chosen colour. skipPartiallyExpanded opens the sheet fully at once.
        ModalBottomSheet(
            onDismissRequest = {
                onCustomColorCommit(latestCustomColor)
                showCustomColor = false
            },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // onDismiss removes the sheet directly. That path skips onDismissRequest, so nothing
            // is committed there.
            ColorPickerDialog(
                initialCustomColor = customColorEditorInitial,
                onColorSelected = onColorSelected,
                onCustomColorPreview = { color ->
                    latestCustomColor = color
                    onCustomColorPreview(color)
                },
                onCustomColorCommit = { color ->
                    latestCustomColor = color
                    onCustomColorCommit(color)
                },
                onDismiss = { showCustomColor = false },
            )
        }
    }
}
