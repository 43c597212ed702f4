/*
 * Renders one tile of a lazy list of background templates and wires its tap and long press to
 * store operations. The invoke extension looks up the template by index, shows its thumbnail file
 * as a cropped 64dp rounded image, and builds two callable action objects. A tap loads the
 * template's image from the store and hands the bitmap to onImageSelected, while a long press
 * removes the template. Both actions go through mutate with the same scope, busy flag, presets and
 * context. The tile stops accepting clicks while busy is true.
 */
package cn.ralbelio.whiteboard.ui.background

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything a tile needs so the lazy list can call it per index.
 */
private class ItemContentFunction(
    private val items: List<CustomBackgroundTemplate>,
    private val library: CustomBackgroundStore,
    private val removeLabel: String,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val presets: MutableState<CustomBackgroundPresets>,
    private val context: Context,
    private val onImageSelected: (Bitmap) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Indexing throws for an index outside items, so the caller must pass only indices below
        // the list size.
        val template = items[index]
        val thumb = library.thumbnailFile(template)
        // The label is the templates title plus a one-based position, so index 0 reads as the
        // title followed by 1.
        val desc = stringResource(R.string.custom_background_templates_title) + " " + (index + 1)
        // The test tag embeds the template id so tests can find one specific tile.
        AsyncImage(
            model = thumb,
            contentDescription = desc,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(7.dp))
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(7.dp))
                .testTag("background_template_${template.id}")
                .combinedClickable(
                    enabled = !busy.value,
                    role = Role.Button,
                    onLongClickLabel = removeLabel,
                    onLongClick = RemoveTemplateAction(library, template, scope, busy, presets, context),
                    onClick = ImportImageAction(onImageSelected, library, template, scope, busy, presets, context)
                )
        )
    }
}

/**
 * Tap handler; it keeps its own copies of the state it needs, because it is created inside the
 * composable for each tile.
 */
private class ImportImageAction(
    private val onImageSelected: (Bitmap) -> Unit,
    private val library: CustomBackgroundStore,
    private val template: CustomBackgroundTemplate,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val presets: MutableState<CustomBackgroundPresets>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // The image loads inside the mutate block, so onImageSelected runs only if loadImage
        // returns rather than throws.
        mutate(scope, busy, library, presets, context) {
            onImageSelected(library.loadImage(template))
        }
    }
}

/**
 * Long-press handler for the same tile, built with the same shared state as the tap handler.
 */
private class RemoveTemplateAction(
    private val library: CustomBackgroundStore,
    private val template: CustomBackgroundTemplate,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val presets: MutableState<CustomBackgroundPresets>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Removal takes the same mutate path as import and shares its busy flag, presets and
        // context.
        mutate(scope, busy, library, presets, context) { library.removeTemplate(template) }
    }
}
