/*
 * Fills a purchase button's row with one of three icon-and-label pairs chosen from two state
 * flags: a spinner and processing label while a purchase runs, a prompt to set up Google Play
 * Services when that flag is set, or the shopping-cart upgrade label otherwise. Reading each
 * flag's value here makes a change to either flag recompose this content.
 */
package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.BlurCircular
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ralbelio.whiteboard.R

/**
 * Must be called inside a Row's content lambda, since it extends RowScope; the caller owns both
 * states, and this function only reads them, including the MutableState.
 */
@Composable
fun RowScope.ProUpgradePurchaseButtonContent(
    isPurchasingState: State<Boolean>,
    isGooglePlayServicesNeededState: MutableState<Boolean>
) {
    // The purchasing flag is checked first, so it wins when both flags are true, for example
    // purchasing true and services-needed true shows the spinner, not the setup prompt.
    if (isPurchasingState.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        // The spinner is 24 dp against 20 dp icons in the other branches, so with the same 8 dp
        // gap the label sits 4 dp further right while processing.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.processing),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    } else if (isGooglePlayServicesNeededState.value) {
        // Setup Google Play Services button
        Icon(
            imageVector = Icons.Default.BlurCircular,
            contentDescription = stringResource(R.string.google_play_services),
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.setup_google_play_services),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    } else {
        // Normal Google Play Purchase button
        Icon(
            imageVector = Icons.Default.AddShoppingCart,
            contentDescription = stringResource(R.string.purchase),
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.upgrade_now),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
