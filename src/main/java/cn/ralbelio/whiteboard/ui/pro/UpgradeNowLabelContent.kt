/*
 * Fills a row with a credit-card icon and a caller-supplied upgrade label in a smaller, lighter
 * style than the purchase button content.
 */
package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ralbelio.whiteboard.R

@Composable
fun RowScope.UpgradeNowLabelContent(upgradeNowText: String) {
    Icon(
        imageVector = Icons.Default.CreditCard,
        contentDescription = stringResource(R.string.upgrade_now),
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = upgradeNowText,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
}
