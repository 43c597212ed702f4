/*
 * Closes the import menu, then opens the gallery only when fewer than 20 templates exist; at 20 or
 * more it shows the template-limit error instead.
 */
package cn.ralbelio.whiteboard.ui.background

import android.content.Context
import androidx.compose.runtime.MutableState

private class OpenGalleryAction(
    private val gallery: () -> Unit,
    private val showImportMenu: MutableState<Boolean>,
    private val presets: MutableState<CustomBackgroundPresets>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        showImportMenu.value = false
        if (presets.value.templates.size >= 20) {
            showError(context, CustomBackgroundStore.TemplateLimitReached())
            return
        }
        gallery()
    }
}
