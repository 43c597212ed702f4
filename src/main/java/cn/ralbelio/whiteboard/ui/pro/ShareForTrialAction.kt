package cn.ralbelio.whiteboard.ui.pro

import android.content.Context

/**
 * Passed as an onClick lambda. The context is handed to the view model on every click.
 */
private class ShareForTrialAction(
    private val viewModel: ProViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.shareAppForTrial(context)
    }
}
