/*
 * Draws the inside of a document page row's button: a small spinner while the page downloads,
 * otherwise the localized read label.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R

/** Button content of a document page row: a spinner while downloading, otherwise the "read" label. */
internal class DocumentPageRowStatus(
    val isDownloading: Boolean,
) : @Composable (RowScope) -> Unit {
    /**
     * isDownloading is fixed at construction, so a new instance is needed to switch states.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
            if (isDownloading) {
                // The spinner is fixed at 16 dp with a thin stroke so it fits inside the button.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                // stringResource resolves R.string.read for the current locale.
                Text(text = stringResource(id = R.string.read))
            }
        
    }
}
