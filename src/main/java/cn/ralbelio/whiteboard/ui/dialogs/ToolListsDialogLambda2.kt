/*
 * Adds a fixed 8 dp vertical gap as lazy list item content; the LazyItemScope receiver means it
 * can only be called inside lazy list items.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun LazyItemScope.ListSpacer() {
    Spacer(Modifier.height(8.dp))
}
