package cn.ralbelio.whiteboard.ui.background

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun showError(context: Context, error: Exception) {
    Toast.makeText(
        context,
        if (error is CustomBackgroundStore.TemplateLimitReached) {
            R.string.custom_background_templates_limit
        } else {
            R.string.custom_background_templates_error
        },
        Toast.LENGTH_SHORT
    ).show()
}

// Runs one store change at a time, then reloads the presets.
internal fun mutate(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    library: CustomBackgroundStore,
    presets: MutableState<CustomBackgroundPresets>,
    context: Context,
    action: suspend () -> Unit
) {
    // Checks and sets the flag before launching, so a second tap in the same frame is dropped
    // rather than starting a parallel store change.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            action()
            // Reloads only after the action succeeds. On failure the old presets stay on
            // screen.
            presets.value = library.load()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            showError(context, error)
        } finally {
            busy.value = false
        }
    }
}
