package cn.ralbelio.whiteboard.ui.pro

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
private fun FactoryResetAction(viewModel: ProViewModel, showFactoryResetConfirm: MutableState<Boolean>): () -> Unit {
  val context = LocalContext.current
  return remember(viewModel, context, showFactoryResetConfirm) {
    {
      // Close the confirmation first, so it does not stay open while the reset starts.
      showFactoryResetConfirm.value = false
      Toast.makeText(
        context,
        "Factory reset in progress...",
        Toast.LENGTH_SHORT,
      ).show()
      // A false return means the reset never began. The longer toast then asks for manual data
      // clearing.
      val started = viewModel.factoryResetAsFreshInstall(context)
      if (!started) {
        Toast.makeText(
          context,
          "Failed to start factory reset. Please manually clear the app data.",
          Toast.LENGTH_LONG,
        ).show()
      }
    }
  }
}
