/*
 * Deletes the selected files through the view model, then closes the confirmation, leaves
 * multi-select mode and clears the selection.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

internal fun FilesDialogDeleteAction(
    viewModel: WhiteboardViewModel,
    selectedFiles: MutableState<Set<String>>,
    showDeleteConfirmation: MutableState<Boolean>,
    isMultiSelectMode: MutableState<Boolean>,
) {
    // The selection is reset only after this call, so deleteFiles receives the ids chosen at
    // confirmation.
    viewModel.deleteFiles(selectedFiles.value.toList())
    showDeleteConfirmation.value = false
    isMultiSelectMode.value = false
    selectedFiles.value = emptySet()
}
