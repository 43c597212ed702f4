/*
 * Callback that hides the delete confirmation by setting showDeleteConfirmation to false.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.MutableState

internal class FilesDialogHideDeleteConfirmation(
    private val showDeleteConfirmation: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showDeleteConfirmation.value = false
    }
}
