package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode
import cn.ralbelio.whiteboard.ui.components.ToolIconView
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

private class ToolItem(
    private val items: List<Tool>,
    private val canUseProFeatures: () -> Boolean,
    private val selectedTool: MutableState<ToolType>,
    private val selectTool: (Tool) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // index must be within items, or this throws.
        val tool = items[index]
        Box(
            modifier = Modifier.testTag("tool_${tool.type.name}"),
            contentAlignment = Alignment.TopStart,
        ) {
            // The flags say whether this tool is the selected type, and whether it is non-free
            // while pro features are unavailable.
            ToolIconView(
                tool,
                SelectToolAction(selectTool, tool),
                32.dp,
                26.dp,
                selectedTool.value == tool.type,
                !tool.free && !canUseProFeatures(),
                ToolDisplayMode.LIST,
            )
        }
    }
}
