package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode

/**
 * Grid entry showing the display-mode toggle. It reads displayMode.value each time it runs, so the
 * toggle follows the current mode.
 */
private class ToggleDisplayModeItem(
    private val toggleDisplayMode: () -> Unit,
    private val displayMode: MutableState<ToolDisplayMode>,
) : (LazyGridItemScope, Composer, Int) -> Unit {
    override fun invoke(p1: LazyGridItemScope, p2: Composer, p3: Int) {
        val `$composer`: Composer = p2
        val `$dirty`: Int = p3
        sourceInformation(`$composer`, "C126@5194L53:ToolListsDialog.kt#n1qpma")
        // Skip recomposition when nothing changed
        if (`$dirty` and 81 == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            // A trace event is only started while a trace is running, so the usual path costs just
            // this check.
            if (isTraceInProgress()) {
                traceEventStart(
                    415863010,
                    `$dirty`,
                    -1,
                    "cn.ralbelio.whiteboard.ui.dialogs.ToolListsDialogContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ToolListsDialog.kt:126)"
                )
            }
            ToolDisplayModeToggle(
                displayMode = displayMode.value,
                onToggle = toggleDisplayMode,
                `$composer`,
                48
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
