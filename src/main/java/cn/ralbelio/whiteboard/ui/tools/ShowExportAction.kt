/*
 * Requests the export UI by setting the shared showExport state to true.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

private class ShowExportAction(
    private val showExport: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExport.value = true
    }
}
