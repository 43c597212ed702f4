package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R

/**
 * The arrow and the label read the same flag. An open entry shows an up arrow with the hide text.
 * A closed entry shows a down arrow with the already-have-code text.
 */
@Composable
private fun ReleaseCodeToggleButtonContent(showManualReleaseCode: MutableState<Boolean>) {
  // No content description, because the label beside it already names the action.
  Icon(
    if (showManualReleaseCode.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
    contentDescription = null,
    modifier = Modifier.size(20.dp),
  )
  Spacer(Modifier.width(4.dp))
  Text(
    if (showManualReleaseCode.value) {
      stringResource(R.string.hide_release_code_entry)
    } else {
      stringResource(R.string.already_have_release_code)
    },
  )
}
