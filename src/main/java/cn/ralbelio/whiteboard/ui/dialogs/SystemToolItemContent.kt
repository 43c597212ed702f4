package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode
import cn.ralbelio.whiteboard.ui.components.ToolIconView
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

import kotlin.collections.getOrNull

internal class SystemToolItemContent(
    private val systemToolList: List<Tool>,
    private val systemSelected: MutableState<List<ToolType>>,
    private val proViewModel: ProViewModel,
    private val onSystemToolsUpdated: (List<ToolType>) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside the list renders nothing instead of throwing.
        val tool = systemToolList.getOrNull(index) ?: return

        // Reading the shared state here makes this item redraw when any toggle changes the
        // selection.
        val selected = systemSelected.value.contains(tool.type)

        // Toggles the tool in the selection and reports the new list
        val clickAction: () -> Unit = {
            val current = systemSelected.value
            val updated = if (current.contains(tool.type)) current - tool.type else current + tool.type
            systemSelected.value = updated
            onSystemToolsUpdated(updated)
        }
        // Free tools are never locked; a paid tool is locked only while pro features are
        // unavailable.
        val lock = !tool.free && !proViewModel.canUseProFeatures()
        ToolIconView(tool, clickAction, 32.dp, 26.dp, selected, lock, ToolDisplayMode.LIST)
    }
}
