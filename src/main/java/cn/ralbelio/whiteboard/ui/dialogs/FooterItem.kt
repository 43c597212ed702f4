package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Grid entry that renders the supplied footer content. It takes nothing from the grid scope, so
 * only the dirty flags decide whether it is skipped.
 */
private class FooterItem(
    private val footerContent: (Composer, Int) -> Unit,
) : (LazyGridItemScope, Composer, Int) -> Unit {
    override fun invoke(p1: LazyGridItemScope, p2: Composer, p3: Int) {
        val `$composer`: Composer = p2
        val `$dirty`: Int = p3
        sourceInformation(`$composer`, "C152@6866L15:ToolListsDialog.kt#n1qpma")
        // Skip recomposition when nothing changed
        if (`$dirty` and 81 == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2074249347,
                    `$dirty`,
                    -1,
                    "cn.ralbelio.whiteboard.ui.dialogs.ToolListsDialogContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ToolListsDialog.kt:152)"
                )
            }
            footerContent(`$composer`, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
