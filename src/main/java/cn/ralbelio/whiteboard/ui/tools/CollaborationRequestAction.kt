package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

/**
 * Closes the export dialog and requests collaboration.
 */
internal class CollaborationRequestAction(
    private val onCollaborationRequested: () -> Unit,
    private val showExportDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The dialog is hidden first, so the callback runs with showExportDelegate already false.
        showExportDelegate.value = false
        onCollaborationRequested()
    }
}
