package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun ToggleReleaseCodeEntryAction(showManualReleaseCode: MutableState<Boolean>): () -> Unit {
  // Flips whether the manual release-code entry is shown. It is keyed on the state holder itself.
  return remember(showManualReleaseCode) {
    { showManualReleaseCode.value = !showManualReleaseCode.value }
  }
}
