package cn.ralbelio.whiteboard.ui.dialogs

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

/**
 * Renders one category as a grid of tool icons inside a lazy list item.
 */
private class CategoryToolsItem(
    private val toolsInCategory: List<Tool>,
    private val selected: MutableState<List<ToolType>>,
    private val proViewModel: ProViewModel,
    private val maxSelected: Int,
    private val context: Context,
    private val onToolsUpdated: (List<ToolType>, Int) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A lazy grid inside a lazy list item cannot be measured with unbounded height, so the
        // grid gets an explicit height.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Estimate the column count so the grid gets a fixed height of 64dp per row
            val columns = (maxWidth / 48.dp).toInt().coerceAtLeast(1)
            // Rounds up: 10 tools in 4 columns gives 3 rows and a 192dp grid. No tools gives 0dp.
            val rows = (toolsInCategory.size + columns - 1) / columns
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 48.dp),
                modifier = Modifier.fillMaxWidth().height((rows * 64).dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                content = ToolGridContent(toolsInCategory, selected, proViewModel, maxSelected, context, onToolsUpdated)
            )
        }
    }
}
