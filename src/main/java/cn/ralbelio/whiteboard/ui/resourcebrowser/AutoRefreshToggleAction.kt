/*
 * Wraps the auto-refresh setting as a no-argument toggle callback.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

/** Flips the auto-refresh setting. */
internal class AutoRefreshToggleAction(
    private val onAutoRefreshChanged: (Boolean) -> Unit,
    private val uiState: ResourceBrowserUiState,
) : () -> Unit {
    /**
     * Reads the flag when called, so false becomes onAutoRefreshChanged(true).
     */
    override fun invoke() = onAutoRefreshChanged(!uiState.isAutoRefreshEnabled)
}
