/*
 * Closes the import menu and launches a document picker for images, unless 20 or more templates
 * already exist, which shows the limit error.
 */
package cn.ralbelio.whiteboard.ui.background

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class PickFileAction(
    private val files: ManagedActivityResultLauncher<Array<String>, Uri?>,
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
        files.launch(arrayOf("image/*"))
    }
}
