/*
 * Draws a grid entry holding a toggle for the state's current mode; clicking runs the supplied
 * callback.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode

private class ToggleDisplayModeItem(
    private val toggleDisplayMode: () -> Unit,
    private val displayMode: MutableState<ToolDisplayMode>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Reading the value here recomposes the entry when the state changes.
        ToolDisplayModeToggle(
            displayMode = displayMode.value,
            onClick = toggleDisplayMode,
        )
    }
}
