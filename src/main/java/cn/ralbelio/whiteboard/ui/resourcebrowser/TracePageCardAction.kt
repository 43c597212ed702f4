/*
 * RowScope content that shows a small progress indicator while isDownloading is true, and
 * otherwise the text of the string resource actionLabelResId.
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

internal class TracePageCardAction(
    private val isDownloading: Boolean,
    private val actionLabelResId: Int
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(button: RowScope) {
        // The 16 dp indicator with a 2 dp stroke uses onPrimary, so it keeps the colour that
        // onPrimary content has on a primary background.
        if (isDownloading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            // actionLabelResId must be a valid string resource id, since stringResource resolves
            // it during composition.
            Text(stringResource(actionLabelResId))
        }
    }
}
