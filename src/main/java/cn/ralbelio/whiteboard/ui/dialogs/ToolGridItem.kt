package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode
import cn.ralbelio.whiteboard.ui.components.ToolIconView
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.platform.testTag

/**
 * Renders one tool cell, looked up by index in items. The list captured here must match the one
 * the grid sizes itself from.
 */
private class ToolGridItem(
    private val items: List<Tool>,
    private val canUseProFeatures: () -> Boolean,
    private val selectedTool: MutableState<*>,
    private val selectTool: (Tool) -> Unit,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(p1: LazyGridItemScope, p2: Int, p3: Composer, p4: Int) {
        val `$this$items`: LazyGridItemScope = p1
        val index: Int = p2
        val `$composer`: Composer = p3
        var `$dirty`: Int = p4
        sourceInformation(`$composer`, "C464@19670L22:LazyGridDsl.kt#7791vq")
        // Mark scope and index as changed or unchanged for skipping
        if (p4 and 6 == 0) {
            `$dirty`= `$dirty`or if (`$composer`.changed(`$this$items`)) 4 else 2
        }
        if (p4 and 48 == 0) {
            `$dirty`= `$dirty`or if (`$composer`.changed(index)) 32 else 16
        }
        // The cell is skipped only when both scope and index are unchanged and the composer allows
        // skipping.
        if (`$dirty` and 147 == 146 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)"
                )
            }
            val tool: Tool = items[index]
            `$composer`.startReplaceGroup(-1225838453)
            sourceInformation(`$composer`, "C*134@5774L841:ToolListsDialog.kt#n1qpma")
            // The test tag has the same form as the grid key, so tests find a cell by tool type.
            // The selection check compares the selected value to the tool's type by reference.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .testTag("tool_${tool.type.name}"),
                contentAlignment = Alignment.Center,
                content = {
                    sourceInformationMarkerStart(
                        `$composer`,
                        1511127707,
                        "C138@6043L538:ToolListsDialog.kt#n1qpma"
                    )
                    ToolIconView(
                        tool = tool,
                        onClick = SelectToolAction(selectTool, tool),
                        boxSize = 32.dp,
                        iconSize = 26.dp,
                        isSelected = selectedTool.value === tool.type,
                        // Badge only for paid tools when pro features are unavailable
                        showGlobalProBadge = !tool.free && !canUseProFeatures(),
                        displayMode = ToolDisplayMode.GRID,
                        composer = `$composer`,
                        1576328,
                        128
                    )
                    sourceInformationMarkerEnd(`$composer`)
                },
                `$composer`,
                432
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
