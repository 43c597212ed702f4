package cn.ralbelio.whiteboard.ui.dialogs

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode
import cn.ralbelio.whiteboard.ui.components.ToolIconView
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

/**
 * Fills the grid for one category with selectable tool icons; selection is
 * limited to [maxSelected] tools.
 */
private class ToolGridContent(
    private val toolsInCategory: List<Tool>,
    private val selected: MutableState<List<ToolType>>,
    private val proViewModel: ProViewModel,
    private val maxSelected: Int,
    private val context: Context,
    private val onToolsUpdated: (List<ToolType>, Int) -> Unit
) : (LazyGridScope) -> Unit {
    override fun invoke(grid: LazyGridScope) {
        // Keys come from the tool type name, so two tools sharing a type in one category give
        // duplicate keys, which the lazy grid rejects.
        grid.items(
            items = toolsInCategory,
            key = { it.type.name }
        ) {
            Box(
                modifier = Modifier.size(40.dp, 64.dp),
                contentAlignment = Alignment.Center
            ) {
                // Each click edits a copy and then assigns it, so the state receives a new list
                // and recomposes; editing the current list in place would not.
                ToolIconView(
                    tool = it,
                    onToolClick = {
                        val toggled = selected.value.toMutableList().also { list ->
                            if (list.contains(it.type)) {
                                list.remove(it.type)
                            } else if (list.size < maxSelected) {
                                // Adding is allowed only below the limit: with maxSelected 4 and
                                // four chosen, a fifth tap shows the toast instead.
                                list.add(it.type)
                            } else {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.max_shortcut_buttons_toast, maxSelected),
                                    Toast.LENGTH_SHORT
                                ).show()
                                // Leaves the click handler before the state is assigned or
                                // onToolsUpdated is called, so a rejected tap changes nothing.
                                return@ToolIconView
                            }
                        }

                        selected.value = toggled
                        onToolsUpdated.invoke(toggled, maxSelected)
                    },
                    iconSize = 32.dp,
                    labelSize = 26.dp,
                    isSelected = selected.value.contains(it.type),
                    isProTool = !it.free && !proViewModel.canUseProFeatures(),
                    displayMode = ToolDisplayMode.GRID
                )
            }
        }
    }
}
