/*
 * Shows the system function buttons section title as a lazy list item. It uses the same text,
 * style and padding as SystemToolsHeader, but has no leading spacer.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun LazyItemScope.SystemToolsListHeader() {
    // The vertical padding is on the Text's own modifier, so the 8 dp above and below counts
    // toward this item's height.
    Text(
        text = stringResource(R.string.system_function_buttons_title),
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(vertical = 8.dp),
    )
}
