/*
 * Shows a settings panel for custom backgrounds: a palette of saved colours and a row of up to 20
 * image templates, both held in a CustomBackgroundStore. Presets are loaded once per store into
 * presetsState. Each later change (importing an image, adding or removing a colour or template)
 * goes through mutate, which receives the busy flag and presets state along with the store and the
 * action. Picking a colour or tapping a template reports the choice to the caller's
 * onColorSelected or onImageSelected callback and never writes to the store. While busy is true,
 * most controls are disabled and a progress bar replaces the hint text.
 */
package cn.ralbelio.whiteboard.ui.background

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.components.ColorPaletteEditorSheet
import cn.ralbelio.whiteboard.ui.components.ColorPaletteIconButton
import cn.ralbelio.whiteboard.ui.components.ColorPaletteSwatches
import cn.ralbelio.whiteboard.ui.components.launchGalleryPicker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun CustomBackgroundPreferences(
    initialColor: Color,
    onColorSelected: (Color) -> Unit,
    onImageSelected: (Bitmap) -> Unit,
    store: CustomBackgroundStore? = null
) {
    val context = LocalContext.current
    // A passed-in store is used as is; otherwise one is built from the context, and it is rebuilt
    // only when the context or the store argument changes.
    val customBackgroundStore = remember(context, store) { store ?: CustomBackgroundStore(context) }
    val scope = rememberCoroutineScope()
    // Keyed to the store, so a new store starts from empty presets until the LaunchedEffect below
    // loads its data.
    val presetsState = remember(customBackgroundStore) { mutableStateOf(CustomBackgroundPresets()) }
    var presets by presetsState
    // Kept as a MutableState object rather than only a delegate so the package-level mutate helper
    // can be given the state itself, while `busy` reads it here.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Saveable, so an open colour editor sheet survives configuration changes; the import menu
    // below uses plain remember and closes instead.
    var showColorEditor by rememberSaveable { mutableStateOf(false) }
    var showImportMenu by remember { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block further down.
    val deleteLabel = stringResource(R.string.delete)

    // Binds the current context so callers only pass the exception.
    fun showError(error: Exception) = cn.ralbelio.whiteboard.ui.background.showError(context, error)

    // Runs one store change at a time, then reloads the presets.
    fun mutate(action: suspend () -> Unit) =
        cn.ralbelio.whiteboard.ui.background.mutate(scope, busyState, customBackgroundStore, presetsState, context, action)

    // Shared by the gallery picker and the document launcher, so both import paths pass through
    // mutate in the same way.
    val importImage = { uri: Uri ->
        mutate { customBackgroundStore.importImage(uri) }
    }
    val imagePicker = launchGalleryPicker(importImage) {}
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            importImage(uri)
        }
    }

    // Runs again whenever the store instance changes.
    LaunchedEffect(customBackgroundStore) {
        try {
            presets = customBackgroundStore.load()
        } catch (cancellation: CancellationException) {
            // Rethrown so that leaving composition or a key change cancels quietly instead of
            // being reported as an error.
            throw cancellation
        } catch (error: Exception) {
            // On failure the presets keep their previous value, which is empty on first load, and
            // the error is only displayed.
            showError(error)
        }
    }

    // Receives a packed ARGB Int, so for example 0xFF0000FF becomes opaque blue. Taps made while
    // busy are ignored, and a successful pick also closes the editor sheet.
    val selectColor = { value: Int ->
        if (!busy) {
            showColorEditor = false
            onColorSelected(Color(value))
        }
    }
    // The index is the position in presets.colors as shown by the swatches or the editor sheet.
    val removeColor = { index: Int ->
        mutate { customBackgroundStore.removeColor(index) }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .testTag("custom_background_preferences"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider()
        BackgroundSectionTitle(stringResource(R.string.custom_background_palette_title))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            ColorPaletteSwatches(
                colors = presets.colors,
                enabled = !busy,
                onSelect = selectColor,
                onRemove = removeColor,
                modifier = Modifier.weight(1f)
            )
            ColorPaletteIconButton(
                tag = "background_palette_edit",
                enabled = !busy,
                onClick = { showColorEditor = true }
            )
        }

        HorizontalDivider(modifier = Modifier.padding(top = 6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BackgroundSectionTitle(
                stringResource(R.string.custom_background_templates_title),
                modifier = Modifier.weight(1f)
            )
            // Shows the current count against the cap checked in the import menu, for example
            // "3/20".
            Text(
                text = "${presets.templates.size}/20",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            LazyRow(
                modifier = Modifier
                    .weight(1f)
                    .testTag("background_templates"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Reserves the same 76×102 dp space a card takes, so the row keeps its height when
                // there are no templates.
                if (presets.templates.isEmpty()) {
                    item {
                        Box(modifier = Modifier.size(76.dp, 102.dp))
                    }
                }
                // Items are keyed by template id so each card's thumbnail state stays with its
                // template after a removal. The index is used only for test tags and content
                // descriptions, so those shift when an earlier template is deleted.
                itemsIndexed(presets.templates, key = { _, template -> template.id }) { index, template ->
                    val thumbnail by produceState<ImageBitmap?>(null, template) {
                        value = customBackgroundStore.thumbnail(template)?.asImageBitmap()
                    }
                    Card(
                        modifier = Modifier
                            .size(76.dp, 102.dp)
                            .testTag("background_template_$index")
                            .clickable {
                                // Decoding runs in the composition's coroutine scope, and a null
                                // result means onImageSelected is not called.
                                scope.launch {
                                    customBackgroundStore.decode(template)?.let(onImageSelected)
                                }
                            },
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // Copied into a local because a delegated property cannot be
                            // smart-cast after the null check.
                            val preview = thumbnail
                            if (preview == null) {
                                CircularProgressIndicator();
                            } else {
                                Image(
                                    bitmap = preview,
                                    contentDescription = "background_template_$index",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                            // Overlaid on the card's top-end corner. The icon has no description
                            // of its own, so the semantics modifier supplies the delete label.
                            IconButton(
                                onClick = { mutate { customBackgroundStore.removeTemplate(template) } },
                                enabled = !busy,
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .size(30.dp)
                                    .testTag("background_template_delete_$index")
                                    .semantics { contentDescription = deleteLabel }
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_palette_remove),
                                    contentDescription = null,
                                    modifier = Modifier.size(17.dp),
                                    tint = MaterialTheme.colorScheme.error
                                )
                            }
                        }
                    }
                }
            }
            // TopStart alignment anchors the dropdown to the edit button it opens from.
            Box(contentAlignment = Alignment.TopStart) {
                ColorPaletteIconButton(
                    tag = "background_templates_edit",
                    enabled = !busy,
                    onClick = { showImportMenu = true }
                )
                DropdownMenu(
                    expanded = showImportMenu,
                    onDismissRequest = { showImportMenu = false }
                ) {
                    // Opens the gallery picker, but only while fewer than 20 templates exist. The
                    // count is checked when the menu item is tapped, not when the picked image
                    // arrives.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.custom_background_add_color)) },
                        onClick = {
                            showImportMenu = false
                            // Templates are capped at 20.
                            if (presets.templates.size < 20) {
                                imagePicker()
                            } else {
                                Toast.makeText(context, R.string.custom_background_templates_limit, Toast.LENGTH_SHORT).show()
                            }
                        },
                        leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) }
                    )
                    // Same cap check as the item above, but this item opens the system document
                    // picker instead.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.custom_background_hint)) },
                        onClick = {
                            showImportMenu = false
                            if (presets.templates.size < 20) {
                                // The MIME filter limits the picker to images of any subtype.
                                documentLauncher.launch(arrayOf("image/*"))
                            } else {
                                Toast.makeText(context, R.string.custom_background_templates_limit, Toast.LENGTH_SHORT).show()
                            }
                        },
                        leadingIcon = { Icon(Icons.Default.Create, contentDescription = null) }
                    )
                }
            }
        }
        // The progress bar takes the hint's place while a store change is running, and the hint
        // appears only when at least one template exists.
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else if (presets.templates.isNotEmpty()) {
            Text(
                text = stringResource(R.string.custom_background_hint),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    if (showColorEditor) {
        // Reuses selectColor and removeColor, so the sheet and the inline swatches behave the
        // same. Adding a colour goes through mutate like every other store change.
        ColorPaletteEditorSheet(
            colors = presets.colors,
            initialColor = initialColor,
            enabled = !busy,
            addLabel = stringResource(R.string.custom_background_add_color),
            tagPrefix = "background",
            onAdd = { value -> mutate { customBackgroundStore.addColor(value) } },
            onSelect = selectColor,
            onRemove = removeColor,
            onDismiss = { showColorEditor = false }
        )
    }
}

/**
 * Draws a section heading in the small, muted text style shared by both panel sections.
 */
@Composable
private fun BackgroundSectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
