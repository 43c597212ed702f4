package cn.ralbelio.whiteboard.ui.pro

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun InstallGooglePlayServicesAction(
  activity: Activity?,
  viewModel: ProViewModel,
  showGooglePlayServicesDialog: MutableState<Boolean>,
): () -> Unit {
  return remember(viewModel, activity) {
    {
      showGooglePlayServicesDialog.value = false
      // The dialog closes even without an activity, but the install request needs one and is then
      // skipped.
      if (activity != null) {
        viewModel.installGooglePlayServices(activity)
      }
    }
  }
}
