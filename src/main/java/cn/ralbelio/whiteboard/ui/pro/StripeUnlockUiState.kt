/*
 * Immutable screen state for a checkout unlock flow; nullable text fields stay null until set, and
 * isBusy covers starting or polling.
 */
package cn.ralbelio.whiteboard.ui.pro

data class StripeUnlockUiState(
    val isStarting: Boolean = false,
    val isPolling: Boolean = false,
    val hasStartedCheckout: Boolean = false,
    val message: String? = null,
    val releaseCode: String? = null,
    val errorMessage: String? = null,
) {
    val isBusy: Boolean
        get() = isStarting || isPolling
}
