/*
 * A no-argument callback that hides the export dialog by setting a shared Compose boolean state to
 * false.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

/**
 * Closes the export dialog.
 */
private class HideExportDialog(
    private val showExportDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Repeated calls are harmless, because the state simply stays false.
        showExportDelegate.value = false
    }
}
