package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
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
 * Row content for the upgrade button. While isBusy, a 22.dp spinner and the processing string
 * replace the card icon and the caller's text. The 8.dp spacer keeps the gap the same in both
 * states.
 */
@Composable
private fun UpgradeNowButtonContent(upgradeNowText: String, stripeUnlockState: StripeUnlockUiState) {
  if (stripeUnlockState.isBusy) {
    CircularProgressIndicator(
      modifier = Modifier.size(22.dp),
      color = Color.White,
      strokeWidth = 2.dp,
    )
    Spacer(Modifier.width(8.dp))
    Text(
      text = stringResource(R.string.stripe_unlock_processing),
      fontSize = 15.sp,
      fontWeight = FontWeight.Bold,
    )
  } else {
    Icon(
      Icons.Default.CreditCard,
      contentDescription = stringResource(R.string.upgrade_now),
      modifier = Modifier.size(20.dp),
      tint = Color.White,
    )
    Spacer(Modifier.width(8.dp))
    Text(
      upgradeNowText,
      fontSize = 16.sp,
      fontWeight = FontWeight.Bold,
    )
  }
}
