package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Cancel handler that closes the confirmation without starting a reset.
 */
@Composable
private fun HideFactoryResetConfirmAction(showFactoryResetConfirm: MutableState<Boolean>): () -> Unit {
  return remember(showFactoryResetConfirm) {
    { showFactoryResetConfirm.value = false }
  }
}
