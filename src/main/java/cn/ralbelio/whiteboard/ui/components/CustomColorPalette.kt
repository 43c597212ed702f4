/*
 * Shows saved colors as a scrollable row of round swatches, provides a small round icon button,
 * and opens a bottom sheet for composing and adding a custom color. Inside the sheet, the pending
 * color is held in local state and updated by both editor callbacks. It is displayed as the add
 * button's fill and as a hex label, and pressing the button passes its ARGB int to onAdd. The
 * sheet reuses the swatch row, so a tap reports a saved color to onSelect and a long press reports
 * it to onRemove. The caller owns the color list; these composables only report events.
 */
package cn.ralbelio.whiteboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.dialogs.CustomColorEditor
import cn.ralbelio.whiteboard.ui.theme.ColorSpace
import cn.ralbelio.whiteboard.util.DisplayUtils

/**
 * Colors are raw ARGB ints, and each one is also its item's LazyRow key, so the list must not
 * contain the same int twice. Compose rejects duplicate keys in a lazy list.
 */
@Composable
fun ColorPaletteSwatches(
    colors: List<Int>,
    enabled: Boolean,
    onSelect: (Int) -> Unit,
    onRemove: ((Int) -> Unit)?,
    modifier: Modifier,
    tagPrefix: String = "background",
    selectedColor: Int? = null
) {
    val deleteText = stringResource(R.string.delete)
    val listState = rememberLazyListState()

    // Scroll back to the start whenever the first color changes
    LaunchedEffect(colors.firstOrNull()) {
        // The effect is keyed on the first element rather than the whole list, so inserting or
        // removing a color at the front resets the row, while changes further along keep the
        // current scroll position.
        listState.scrollToItem(0)
    }

    LazyRow(
        modifier = modifier
            .heightIn(min = 36.dp)
            .testTag("${tagPrefix}_colors"),
        state = listState,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        items(colors.size, key = { colors[it] }) { index ->
            val color = colors[index]
            // Matching compares the full ARGB int, so two colors with the same RGB but different
            // alpha do not count as selected. With the default null, no swatch is highlighted.
            val isSelected = selectedColor == color

            // A selected swatch gets a 2dp border in the icon color instead of a 1dp white one.
            // Its test tag is the unsigned hex of the whole int, so 0xFF336699 yields the suffix
            // "ff336699". A long-press action and its delete label are attached only when onRemove
            // is non-null, and enabled gates both tap and long press.
            Box(
                modifier = Modifier
                    .padding(vertical = 3.dp)
                    .size(24.dp)
                    .shadow(1.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Color(color))
                    .border(
                        if (isSelected) 2.dp else 1.dp,
                        if (isSelected) ColorSpace.defaultIconColor else Color.White,
                        CircleShape
                    )
                    .testTag("${tagPrefix}_color_${color.toUInt().toString(16)}")
                    .semantics {
                        // Masking drops the alpha byte, so 0xFF336699 is read out as "#336699".
                        contentDescription = "#%06X".format(color and 0x00FFFFFF)
                    }
                    .combinedClickable(
                        enabled = enabled,
                        role = Role.Button,
                        onLongClickLabel = if (onRemove == null) null else deleteText,
                        onLongClick = onRemove?.let { { it(color) } },
                        onClick = { onSelect(color) }
                    )
            )
        }
    }
}

/**
 * When description is not supplied, it is resolved from a string resource during composition.
 */
@Composable
fun ColorPaletteIconButton(
    tag: String,
    enabled: Boolean = true,
    icon: ImageVector = Icons.Outlined.Tune,
    description: String = stringResource(R.string.custom_background_edit),
    onClick: () -> Unit
) {
    Surface(
        shape = CircleShape,
        color = Color.White,
        shadowElevation = 1.dp
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(32.dp)
                .testTag(tag),
            enabled = enabled
        ) {
            Icon(
                imageVector = icon,
                contentDescription = description,
                modifier = Modifier.size(18.dp),
                tint = ColorSpace.defaultIconColor
            )
        }
    }
}

@Composable
fun ColorPaletteEditorSheet(
    initialColor: Color,
    colors: List<Int>,
    enabled: Boolean,
    onAdd: (Int) -> Unit,
    onSelect: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onDismiss: () -> Unit,
    tagPrefix: String,
    addLabel: String
) {
    val context = LocalContext.current
    // The remember call has no key, so the initial color is captured once while the sheet stays in
    // composition. Later changes to initialColor do not reset the editor. Alpha is forced to 1, so
    // the editor and the add button always start opaque.
    val editorInitialColor = remember { initialColor.copy(alpha = 1f) }
    // Starts equal to the editor's initial color, so pressing add without touching the editor adds
    // that opaque color.
    var colorToAdd by remember { mutableStateOf(editorInitialColor) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(DisplayUtils.widthFraction(context))
                .fillMaxHeight(DisplayUtils.heightFraction(context, 0.75f))
                .padding(horizontal = 15.dp)
                .verticalScroll(rememberScrollState())
                .testTag("${tagPrefix}_editor"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            DialogTitleBar(
                title = stringResource(R.string.custom_color),
                onDismiss = onDismiss
            )

            CustomColorEditor(
                initialColor = editorInitialColor,
                onColorCommit = { colorToAdd = it },
                onColorPreview = { colorToAdd = it }
            )

            FilledIconButton(
                onClick = { onAdd(colorToAdd.toArgb()) },
                modifier = Modifier
                    .size(60.dp)
                    .testTag("${tagPrefix}_add_color"),
                enabled = enabled,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = colorToAdd,
                    contentColor = if (colorToAdd.luminance() > 0.5f) Color.Black else Color.White
                )
            ) {
                Icon(
                    imageVector = Icons.Outlined.Add,
                    contentDescription = addLabel,
                    modifier = Modifier.size(28.dp)
                )
            }

            // Drops alpha just like the swatch descriptions, so an opaque mid-blue is shown as
            // "#336699".
            Text(
                text = "#%06X".format(colorToAdd.toArgb() and 0x00FFFFFF),
                style = MaterialTheme.typography.labelMedium
            )

            // No selectedColor is passed here, so none of the saved swatches in the sheet is
            // highlighted. Tapping one only calls onSelect.
            ColorPaletteSwatches(
                colors = colors,
                enabled = enabled,
                onSelect = onSelect,
                onRemove = onRemove,
                modifier = Modifier.fillMaxWidth(),
                tagPrefix = tagPrefix
            )

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
