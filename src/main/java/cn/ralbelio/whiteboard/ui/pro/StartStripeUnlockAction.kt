/*
 * Wraps a Stripe unlock as a no-argument function, doing nothing when no activity is present.
 */
package cn.ralbelio.whiteboard.ui.pro

import android.app.Activity

class StartStripeUnlockAction(
    val activity: Activity?,
    val viewModel: ProViewModel
) : () -> Unit {
    override fun invoke() {
        activity?.let { safeActivity ->
            viewModel.startStripeAutomaticUnlock(safeActivity)
        }
    }
}
