package cn.ralbelio.whiteboard.ui.background

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Long-click handler that deletes one template through mutate, passing busy and presets.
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
        // The store call is built as a lambda so that mutate, not this action, decides when it
        // runs.
        mutate(scope, busy, library, presets, context) { library.removeTemplate(template) }
    }
}
