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
 * Header row for one category. Its name is resolved from the category's string resource during
 * composition and padded 8 dp above and below.
 */
private class CategoryTitleItem(private val category: ToolCategory) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Text(
            text = stringResource(category.displayNameResId),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(vertical = 8.dp)
        )
    }
}
