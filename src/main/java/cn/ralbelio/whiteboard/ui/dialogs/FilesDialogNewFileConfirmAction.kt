/*
 * Confirms the new-file dialog. It stores the chosen canvas mode, creates the file with the
 * trimmed title in a coroutine, and shows an error toast when creation reports failure.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun NewFileDialogConfirmAction(
    coroutineScope: CoroutineScope,
    isCreating: MutableState<Boolean>,
    saveCanvasModePreference: (Boolean) -> Unit,
    onCreateFile: suspend (String, Boolean) -> Boolean,
    context: Context,
    isInfiniteCanvas: MutableState<Boolean>,
    title: MutableState<String>,
) {
    // Ignores the confirm while an earlier creation is still marked as running.
    if (isCreating.value) return
    coroutineScope.launch {
        isCreating.value = true
        saveCanvasModePreference(isInfiniteCanvas.value)
        val saved = onCreateFile(
            title.value.trim(),
            isInfiniteCanvas.value,
        )
        // Cleared whether or not the save succeeded, so the dialog can be confirmed again after
        // the error toast.
        isCreating.value = false
        if (!saved) {
            Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show()
        }
    }
}
