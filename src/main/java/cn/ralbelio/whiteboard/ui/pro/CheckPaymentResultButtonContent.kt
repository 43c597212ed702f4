package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ralbelio.whiteboard.R

/**
 * Only the leading glyph depends on isPolling. A 20.dp spinner replaces the 20.dp refresh icon, so
 * the row keeps its size.
 */
@Composable
private fun CheckPaymentResultButtonContent(stripeUnlockState: StripeUnlockUiState) {
  if (stripeUnlockState.isPolling) {
    CircularProgressIndicator(
      modifier = Modifier.size(20.dp),
      color = Color.White,
      strokeWidth = 2.dp,
    )
  } else {
    Icon(
      Icons.Default.Refresh,
      contentDescription = stringResource(R.string.check_payment_result),
      modifier = Modifier.size(20.dp),
      tint = Color.White,
    )
  }
  // These sit outside the if, so the label stays visible while polling.
  Spacer(Modifier.width(8.dp))
  Text(
    stringResource(R.string.check_payment_result),
    fontSize = 15.sp,
    fontWeight = FontWeight.Bold,
    color = Color.White,
  )
}
