package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.ui.tools.data.ToolCategory

/**
 * Returns item content that shows the category's localized name as a heading. The vertical padding
 * spaces it from the tool rows.
 */
@Composable
private fun ToolCategoryTitle(category: ToolCategory): @Composable (LazyItemScope.() -> Unit) = {
    Text(
        text = stringResource(category.displayNameResId),
        modifier = Modifier.padding(vertical = 8.dp),
        style = MaterialTheme.typography.titleMedium
    )
}
