/*
 * Shows the UI state's auto-refresh flag as a checkbox; with a null onCheckedChange, the box
 * itself does not react to taps.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable

/** Read-only checkbox showing whether auto-refresh is enabled. */
internal class AutoRefreshCheckbox(
    private val uiState: ResourceBrowserUiState,
) : @Composable () -> Unit {
    /**
     * Reads the flag on each call, so it follows the state it was given.
     */
    @Composable
    override fun invoke() = Checkbox(checked = uiState.isAutoRefreshEnabled, onCheckedChange = null)
}
