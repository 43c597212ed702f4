package cn.ralbelio.whiteboard.ui.pro

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Implements () -> Unit so an instance can be passed directly as a button's onClick.
 */
private class RestorePurchasesAction(
    private val viewModel: ProViewModel,
    private val context: Context,
    private val isRestoringState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Set before the call, so a callback that runs at once still ends with the flag cleared.
        isRestoringState.value = true
        // The restore result is ignored; the restoring indicator is cleared either way
        viewModel.restorePurchases(context) { _: Boolean ->
            isRestoringState.value = false
        }
    }
}
