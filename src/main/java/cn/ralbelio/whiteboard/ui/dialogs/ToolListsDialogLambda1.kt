/*
 * Draws an empty 8 dp vertical gap as lazy grid item content, with the caller's modifier applied
 * before the fixed height.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun LazyGridItemScope.GridCategoryHeader(modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so an added height in it is overridden by
    // this 8 dp.
    Spacer(modifier.height(8.dp))
}
