/*
 * Fills a share button's row with a share icon and a label picked from the user's pro and trial
 * flags.
 */
package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R

@Composable
fun RowScope.ShareButtonContent(
    isProState: State<Boolean>,
    hasTrialUsedState: State<Boolean>
) {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = stringResource(R.string.share),
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    // The trial-obtained text shows only when the user is neither pro nor has used the trial;
    // every other combination, such as pro true with the trial unused, gets the share-to-get-trial
    // text.
    val buttonLabel = stringResource(
        when {
            !isProState.value && !hasTrialUsedState.value -> R.string.trial_obtained
            else -> R.string.share_to_get_trial
        }
    )
    Text(text = buttonLabel)
}
