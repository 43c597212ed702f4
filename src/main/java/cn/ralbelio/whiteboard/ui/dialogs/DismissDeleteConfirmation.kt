/*
 * Closes the delete confirmation by clearing its shared flag, and leaves the selection and
 * multi-select mode untouched.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.MutableState

private class DismissDeleteConfirmation(
    private val showDeleteConfirmation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirmation.value = false
    }
}
