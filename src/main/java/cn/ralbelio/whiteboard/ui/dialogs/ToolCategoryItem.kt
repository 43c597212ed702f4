package cn.ralbelio.whiteboard.ui.dialogs

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode
import cn.ralbelio.whiteboard.ui.components.ToolIconView
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

/**
 * Builds the content for one tool row by index. An index out of range renders nothing instead of
 * throwing.
 */
@Composable
private fun ToolCategoryItem(
    toolsInCategory: List<Tool>,
    selected: MutableState<List<ToolType>>,
    proViewModel: ProViewModel,
    maxSelected: Int,
    context: Context,
    onToolsUpdated: (List<ToolType>, Int) -> Unit
): @Composable (LazyItemScope.(Int) -> Unit) = itemContent@{ index ->
    val tool = toolsInCategory.getOrNull(index) ?: return@itemContent
    val isSelected = selected.value.contains(tool.type)
    val isLocked = !tool.free && !proViewModel.canUseProFeatures()
    // Always uses list mode; selection is shown through isSelected instead.
    val displayMode = ToolDisplayMode.LIST

    ToolIconView(
        tool = tool,
        onClick = {
            val currentList = selected.value.toMutableList()
            if (currentList.contains(tool.type)) {
                currentList.remove(tool.type)
            } else {
                // The cap applies only to adding, so deselecting always works. With maxSelected at
                // zero, nothing can be added.
                if (currentList.size >= maxSelected) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.max_shortcut_buttons_toast, maxSelected),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Returns before the state write and the callback, so a rejected add changes
                    // nothing.
                    return@ToolIconView
                }
                currentList.add(tool.type)
            }
            selected.value = currentList
            onToolsUpdated(currentList, maxSelected)
        },
        size = 32.dp,
        iconSize = 26.dp,
        isSelected = isSelected,
        showProTag = isLocked,
        displayMode = displayMode
    )
}
