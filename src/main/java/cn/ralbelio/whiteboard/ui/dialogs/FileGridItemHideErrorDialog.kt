/*
 * Callback that hides the error dialog by setting the shared showErrorDialog flag to false.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.MutableState

internal class FileGridItemHideErrorDialog(
    private val showErrorDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showErrorDialog.value = false
    }
}
