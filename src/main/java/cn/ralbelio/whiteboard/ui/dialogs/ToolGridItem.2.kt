package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode
import cn.ralbelio.whiteboard.ui.components.ToolIconView
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

private class ToolGridItem(
    private val items: List<Tool>,
    private val systemSelected: MutableState<List<ToolType>>,
    private val proViewModel: ProViewModel,
    private val onSystemToolsUpdated: (List<ToolType>) -> Unit,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val tool = items[index]
        // The 64dp cell height matches the 64dp per row used to size the category grid.
        Box(
            modifier = Modifier.size(width = 40.dp, height = 64.dp),
            contentAlignment = Alignment.Center,
        ) {
            val isSelected = systemSelected.value.contains(tool.type)
            // Free tools are never locked. Paid tools are locked until pro features are usable.
            val isProLocked = !tool.free && !proViewModel.canUseProFeatures()
            // Toggles the tool on a copy, then assigns the copy, so the state gets a new list and
            // the callback sees the updated selection. No selection limit is applied here.
            ToolIconView(
                tool = tool,
                onClick = {
                    val newList = systemSelected.value.toMutableList()
                    if (newList.contains(tool.type)) newList.remove(tool.type) else newList.add(tool.type)
                    systemSelected.value = newList
                    onSystemToolsUpdated(newList)
                },
                iconSize = 32.dp,
                toolbarSize = 26.dp,
                isSelected = isSelected,
                isProLocked = isProLocked,
                displayMode = ToolDisplayMode.GRID,
            )
        }
    }
}
