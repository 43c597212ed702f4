package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode
import cn.ralbelio.whiteboard.ui.components.ToolIconView
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

/**
 * Returns the grid as list-item content, so the whole system-tool set takes up one item of the
 * enclosing lazy list.
 */
@Composable
private fun SystemToolsItem(
    systemToolList: List<Tool>,
    systemSelected: MutableState<List<ToolType>>,
    proViewModel: ProViewModel,
    onSystemToolsUpdated: (List<ToolType>) -> Unit
): @Composable (LazyItemScope.() -> Unit) = {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // This width sets both the column estimate above and the Adaptive minimum below.
        val itemWidth = 48.dp
        // Fixed grid height: enough 64dp rows for every tool at the current width
        val columns = (maxWidth / itemWidth).toInt().coerceAtLeast(1)
        // Rounds up so a partial last row still counts. For example, 7 tools in 3 columns gives (7
        // + 2) / 3 = 3 rows, and an empty list gives 0 rows with zero height.
        val rows = (systemToolList.size + columns - 1) / columns
        // Each row is given 64dp. The fixed height gives the lazy grid a bounded height to measure
        // against.
        val gridHeight = (rows * 64).dp

        LazyVerticalGrid(
            columns = GridCells.Adaptive(itemWidth),
            modifier = Modifier
                .fillMaxWidth()
                .height(gridHeight),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Keys come from the tool type name, so every tool in the list must have a distinct
            // type, or the grid gets duplicate keys.
            items(
                systemToolList,
                key = { tool -> tool.type.name }
            ) { tool ->
                val isSelected = systemSelected.value.contains(tool.type)
                // A locked tool only shows the pro tag. Its click still toggles selection here.
                val isLocked = !tool.free && !proViewModel.canUseProFeatures()
                val displayMode = if (isSelected) ToolDisplayMode.GRID_SELECTED else ToolDisplayMode.GRID

                ToolIconView(
                    tool = tool,
                    onClick = {
                        val currentList = systemSelected.value.toMutableList()
                        if (currentList.contains(tool.type)) {
                            // Deselects; remove drops only the first matching entry.
                            currentList.remove(tool.type)
                        } else {
                            // New selections go to the end, so the list keeps the order they were
                            // picked in.
                            currentList.add(tool.type)
                        }
                        systemSelected.value = currentList
                        onSystemToolsUpdated(currentList)
                    },
                    size = 28.dp,
                    iconSize = 20.dp,
                    isSelected = isSelected,
                    showProTag = isLocked,
                    displayMode = displayMode
                )
            }
        }
    }
}
