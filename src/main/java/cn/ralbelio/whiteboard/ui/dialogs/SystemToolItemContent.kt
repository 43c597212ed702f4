/*
 * Renders the tool at one list position as an icon that toggles its type in a shared selection
 * state and reports the new list. Non-free tools are drawn locked when pro features are
 * unavailable.
 */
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

/**
 * One system-tool row of the list by index.
 */
@Composable
internal fun LazyItemScope.SystemToolRow(
    tools: List<Tool>,
    cursor: Int,
    selectedTools: MutableState<List<ToolType>>,
    proViewModel: ProViewModel,
    onToolClick: (List<ToolType>) -> Unit
) {
    // An out-of-range cursor, including a negative one, yields null, so nothing is emitted for
    // that position.
    val tool = tools.getOrNull(cursor) ?: return

    // Reading the state's value during composition makes the row recompose when the selection
    // changes.
    val selected = selectedTools.value.contains(tool.type)

    // Toggles the tool in the selection and reports the new list
    val clickAction: () -> Unit = {
        val current = selectedTools.value
        val updated = if (current.contains(tool.type)) current - tool.type else current + tool.type
        selectedTools.value = updated
        onToolClick(updated)
    }
    // Free tools are never locked, whatever the pro status.
    val lock = !tool.free && !proViewModel.canUseProFeatures()
    ToolIconView(tool, clickAction, 32.dp, 26.dp, selected, lock, ToolDisplayMode.LIST)
}
