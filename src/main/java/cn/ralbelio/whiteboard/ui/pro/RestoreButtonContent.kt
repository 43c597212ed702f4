/*
 * Fills a restore button's row with either a progress spinner and restoring label or a refresh
 * icon and restore label, switching on one flag that the caller owns and this function only reads.
 */
package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R

@Composable
fun RowScope.RestoreButtonContent(isRestoringState: MutableState<Boolean>) {
    if (isRestoringState.value) {
        // The spinner takes the theme's primary color, so it follows the current color scheme
        // instead of a fixed color like the white used in the purchase button content.
        val primaryColor = MaterialTheme.colorScheme.primary
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = primaryColor,
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.restoring))
    } else {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(R.string.restore_purchase),
            modifier = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Both branches keep a 20 dp lead element and an 8 dp gap, so the label starts at the same
        // offset whether or not a restore is running.
        val restoreButtonText = stringResource(R.string.restore_previous_purchase)
        Text(text = restoreButtonText)
    }
}
