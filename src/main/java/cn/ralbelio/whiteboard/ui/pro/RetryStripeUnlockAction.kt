package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Click handler that retries the pending Stripe unlock using the current context.
 */
@Composable
private fun RetryStripeUnlockAction(viewModel: ProViewModel): () -> Unit {
  val context = LocalContext.current
  return remember(viewModel, context) {
    { viewModel.retryPendingStripeUnlock(context, true) }
  }
}
