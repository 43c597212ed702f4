package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Dismiss handler for the Play services dialog. It only clears the flag.
 */
@Composable
private fun HideGooglePlayServicesDialogAction(showGooglePlayServicesDialog: MutableState<Boolean>): () -> Unit {
  return remember(showGooglePlayServicesDialog) {
    { showGooglePlayServicesDialog.value = false }
  }
}
