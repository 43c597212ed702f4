/*
 * Hands a display-mode state and a toggle callback to ToolDisplayModeToggle, as a composable
 * invoked with a LazyItemScope.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode

private class DisplayModeToggleItem(
    private val toggleDisplayMode: () -> Unit,
    private val displayMode: MutableState<ToolDisplayMode>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // Reading displayMode.value during composition subscribes to that state, so a new mode
        // recomposes this toggle.
        ToolDisplayModeToggle(
            displayMode = displayMode.value,
            onClick = toggleDisplayMode,
        )
    }
}
