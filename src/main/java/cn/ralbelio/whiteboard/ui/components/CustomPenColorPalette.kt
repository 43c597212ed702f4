/*
 * Shows the stored pen colors as a row of swatches with pin and edit buttons, and an optional
 * editor sheet for adding and removing colors. The store is resolved once per context and store
 * pair. Its colors flow is collected as state, seeded from a synchronous read. Adding and removing
 * go through mutate, which sets a shared busy flag that disables the swatches, edit button and
 * sheet until the coroutine ends. Selecting a swatch reports the color and closes the editor,
 * unless a change is still running.
 */
package cn.ralbelio.whiteboard.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Seven packed ARGB ints given to the store as its third argument; toInt on the Long literals
 * keeps the bit pattern, so the alpha byte sits in the sign bit.
 */
private val DefaultPenPaletteColors = listOf(
    Color.White.toArgb(),
    0xFFFF0066.toInt(),
    0xFFFF99FF.toInt(),
    0xFF33CCFF.toInt(),
    0xFF66FF66.toInt(),
    0xFFCCFF66.toInt(),
    0xFFFFCC33.toInt(),
)

/** A store backed by its own preferences file so separate palettes do not collide. */
fun penColorPaletteStore(context: Context): ColorPaletteStore =
    ColorPaletteStore(
        context.applicationContext.getSharedPreferences(
            "custom_pen_palette",
            Context.MODE_PRIVATE,
        ),
        "colors",
        DefaultPenPaletteColors,
    )

/**
 * User-editable palette of pen colors. Selecting a swatch updates the pen
 * color immediately.
 */
@Composable
fun CustomPenColorPalette(
    initialColor: Color,
    onColorSelected: (Color) -> Unit,
    onPin: () -> Unit,
    store: ColorPaletteStore? = null,
) {
    val context = LocalContext.current
    // A store passed in by the caller is used; when it is null, one is built once per context and
    // reused across recompositions instead of reopening preferences each time.
    val resolvedStore = remember(context, store) {
        store ?: penColorPaletteStore(context)
    }
    // The read() seed is remembered per store, so it runs once and the first frame shows the saved
    // list before the flow emits.
    val paletteColors by resolvedStore.colors.collectAsState(
        initial = remember(resolvedStore) { resolvedStore.read() },
    )
    val scope = rememberCoroutineScope()
    // One busy flag for all mutating controls; it is plain remember, so a recreated composition
    // starts at false.
    var mutating by remember { mutableStateOf(false) }
    // rememberSaveable keeps an open editor open across configuration changes.
    var editorVisible by rememberSaveable { mutableStateOf(false) }
    // Refreshed from initialColor each time edit is pressed, so the sheet starts from the pen
    // color at that moment.
    var editorInitialColor by remember { mutableStateOf(initialColor) }

    // Taps are ignored while a change is pending.
    fun select(argb: Int) {
        if (mutating) return
        editorVisible = false
        onColorSelected(Color(argb))
    }

    // The flag is passed as getter and setter lambdas because a local var cannot be passed by
    // reference.
    fun remove(argb: Int) = mutate(scope, { mutating }, { mutating = it }, context) {
        resolvedStore.remove(argb)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .testTag("custom_pen_palette"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider()
        Text(
            text = stringResource(R.string.custom_palette_title),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) gives the swatches the width left over after the two icon buttons.
            ColorPaletteSwatches(
                colors = paletteColors,
                enabled = !mutating,
                onSelect = ::select,
                onRemove = ::remove,
                modifier = Modifier.weight(1f),
                tagPrefix = "pen_palette",
            )
            // Pin has no enabled flag since it does not call the store.
            ColorPaletteIconButton(
                tag = "pen_palette_pin",
                icon = Icons.Outlined.PushPin,
                description = stringResource(R.string.pin_color_palette),
                onClick = onPin,
            )
            ColorPaletteIconButton(
                tag = "pen_palette_edit",
                enabled = !mutating,
                onClick = {
                    editorInitialColor = initialColor
                    editorVisible = true
                },
            )
        }
    }
    if (editorVisible) {
        ColorPaletteEditorSheet(
            initialColor = editorInitialColor,
            colors = paletteColors,
            enabled = !mutating,
            onAdd = { argb -> mutate(scope, { mutating }, { mutating = it }, context) { resolvedStore.add(argb) } },
            onSelect = ::select,
            onRemove = ::remove,
            onDismiss = { editorVisible = false },
            tagPrefix = "pen_palette",
            addLabel = stringResource(R.string.add_palette_color),
        )
    }
}

private fun mutate(
    scope: CoroutineScope,
    isMutating: () -> Boolean,
    setMutating: (Boolean) -> Unit,
    context: Context,
    transaction: suspend () -> Unit,
) {
    // Ignore new changes while one is in flight; the busy flag also disables
    // the palette controls.
    if (isMutating()) return
    // Set synchronously before launch, so a second tap in the same frame already sees the busy
    // flag.
    setMutating(true)
    scope.launch {
        try {
            transaction()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // Any other failure only shows a short toast; nothing here changes the shown list.
            Toast.makeText(context, R.string.error_occurred, Toast.LENGTH_SHORT).show()
        } finally {
            // Runs on success, failure and cancellation, so the controls always become enabled
            // again.
            setMutating(false)
        }
    }
}
