/*
 * Confirm action for renaming: it passes the current name to onRename only when the name has
 * non-whitespace text, so an empty or blank name does nothing.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.MutableState

internal class RenameFileDialogConfirm(
    private val onRename: Function1<String, Unit>,
    private val newName: MutableState<String>,
) : Function0<Unit> {

    override fun invoke() {
        if (!newName.value.isBlank()) {
            onRename(newName.value)
        }
    }
}
