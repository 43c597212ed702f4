package cn.ralbelio.whiteboard.ui.background

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that loads a template's full image and passes the bitmap to onImageSelected.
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
        mutate(scope, busy, library, presets, context) {
            // The callback runs inside the mutate block, so it only fires if loadImage returns.
            onImageSelected(library.loadImage(template))
        }
    }
}
