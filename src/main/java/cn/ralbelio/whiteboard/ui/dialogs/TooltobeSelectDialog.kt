/*
 * A Compose dialog body lets the user choose which candidate tools, plus an optional set of system
 * tools, appear as shortcut buttons, shown either as per-category icon grids or as per-category
 * rows. Tool types are resolved to Tool objects through ToolProvider, grouped and ordered by
 * category, and drawn inside one LazyColumn whose items depend on the current display mode. Two
 * MutableState lists hold the picks, one for ordinary tools and one for system tools. Each click
 * handler copies the current list, toggles the tapped type, writes the copy back and reports it
 * through onToolsUpdated together with the limit of 20, or through onSystemToolsUpdated. Ordinary
 * picks are capped, and a toast is shown at the cap, while system picks have no cap.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.components.DialogTitleBar
import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode
import cn.ralbelio.whiteboard.ui.components.ToolIconView
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolCategory
import cn.ralbelio.whiteboard.ui.tools.data.ToolProvider
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import cn.ralbelio.whiteboard.util.DisplayUtils

/**
 * 从候选工具中选择要显示的按钮，支持网格与列表两种显示方式
 */
@Composable
fun TooltobeSelectDialog(
    proViewModel: ProViewModel,
    title: String,
    tobeSelectedTools: List<ToolType>,
    customTools: List<ToolType>,
    tobeSelectedSystemTools: List<ToolType> = emptyList(),
    customSystemTools: List<ToolType> = emptyList(),
    onToolsUpdated: (List<ToolType>, Int) -> Unit,
    onSystemToolsUpdated: (List<ToolType>) -> Unit = {},
    onDismiss: () -> Unit,
    initialDisplayMode: ToolDisplayMode = ToolDisplayMode.GRID
) {
    // Each input list is remembered under its own key, so the values derived below are recomputed
    // only when the caller passes a different list.
    val toolsByTypes = remember(tobeSelectedTools) { tobeSelectedTools.ifEmpty { emptyList() } }
    val initialCustomTools = remember(customTools) { customTools.ifEmpty { emptyList() } }
    val systemToolTypes = remember(tobeSelectedSystemTools) { tobeSelectedSystemTools.ifEmpty { emptyList() } }
    val initialCustomSystemTools = remember(customSystemTools) { customSystemTools.ifEmpty { emptyList() } }
    
    // 获取 Context 以便在 Composable 中使用
    val context = LocalContext.current
    
    // 控制显示模式
    var displayMode by remember { mutableStateOf(initialDisplayMode) }

    // 当前选中的工具
    val selectedTools = remember(initialCustomTools) {
        // The selection is reseeded from the caller's list whenever initialCustomTools changes,
        // which drops any toggles made locally; until then it lives only in this composable.
        mutableStateOf<List<ToolType>>(initialCustomTools.toMutableList())
    }
    // 当前选中的系统按钮
    val selectedSystemTools = remember(initialCustomSystemTools) {
        mutableStateOf<List<ToolType>>(initialCustomSystemTools.toMutableList())
    }

    // ToolProvider turns the type lists into Tool objects, and this runs again only when the type
    // list itself changes.
    val tools = remember(toolsByTypes) { ToolProvider.getToolsByTypes(toolsByTypes) }
    val systemTools = remember(systemToolTypes) { ToolProvider.getToolsByTypes(systemToolTypes) }

    // 按分类组织工具
    val groupedTools = remember(tools) {
        // groupBy keeps the input order of tools inside each category, and the sorted map orders
        // categories by their index in ToolProvider.categoryOrder; a category missing from that
        // list is ranked Int.MAX_VALUE, after every listed one.
        tools.groupBy { it.category }
            .toSortedMap(
                compareBy<ToolCategory> { category ->
                    ToolProvider.categoryOrder.indexOf(category).takeIf { it != -1 } ?: Int.MAX_VALUE
                })
    }

    Column(
        modifier = Modifier
            .fillMaxWidth(DisplayUtils.widthFraction(context))
            .fillMaxHeight(DisplayUtils.heightFraction(context, 0.85f))
            .padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DialogTitleBar(title, onDismiss)

        Spacer(modifier = Modifier.height(15.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = stringResource(R.string.selected_shortcut_buttons_count, selectedTools.value.size, 20),
                style = MaterialTheme.typography.bodyMedium,
                // 如果选中数量大于等于10，提示文字变成红色提醒用户
                color = if (selectedTools.value.size >= 10) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
            
            // 显示模式切换开关
            Row(
                modifier = Modifier
                    .padding(8.dp)
                    .clickable {
                        // Only two modes are toggled here: LIST goes to GRID, and any mode other
                        // than GRID, including LIST, also goes to GRID.
                        displayMode = if (displayMode == ToolDisplayMode.GRID) {
                            ToolDisplayMode.LIST
                        } else {
                            ToolDisplayMode.GRID
                        }
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                // The icon and label name the mode a tap switches to, not the mode currently
                // shown, so in GRID mode the list icon and the as_list text appear.
                Icon(
                    imageVector = if (displayMode == ToolDisplayMode.GRID) {
                        Icons.Default.List
                    } else {
                        Icons.Default.GridView
                    },
                    contentDescription = stringResource(R.string.switch_display_mode),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = if (displayMode == ToolDisplayMode.GRID) {
                        stringResource(R.string.as_list)
                    } else {
                        stringResource(R.string.as_icons)
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Keying on displayMode throws away the previous mode's composition, so the new LazyColumn
        // starts with a fresh scroll position and item state instead of inheriting the old list's.
        key(displayMode) {
            when (displayMode) {
                ToolDisplayMode.GRID -> {
                    // weight(1f) gives the list whatever height is left between the header row and
                    // the bottom spacer inside the Column.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // In grid mode each category becomes a single lazy item holding a whole
                        // grid, keyed by category name, so these keys never clash with the
                        // system-tool item keys.
                        groupedTools.forEach { (category, tools) ->
                            item(key = "category_${category.name}") {
                                // Every category grid shares the same selectedTools state, so the
                                // limit of 20 counts picks across all categories and not per
                                // category.
                                CategoryToolsGrid(
                                    tools = tools,
                                    selectedTools = selectedTools,
                                    proViewModel = proViewModel,
                                    maxSelection = 20,
                                    otherContext = context,
                                    onToolClick = onToolsUpdated
                                )
                            }
                        }
                        
                        // 系统工具分组
                        if (systemTools.isNotEmpty()) {
                            // This key is also used in list mode, but the two LazyColumns are
                            // never composed at the same time.
                            item(key = "system_tools_title") {
                                SystemToolsHeader()
                            }
                            item(key = "system_tools_grid") {
                                // System tools use their own selection state and their own
                                // single-argument callback, so their picks neither count toward
                                // nor are limited by the shortcut limit.
                                SystemToolsGrid(
                                    tools = systemTools,
                                    selectedTools = selectedSystemTools,
                                    proViewModel = proViewModel,
                                    onToolClick = onSystemToolsUpdated
                                )
                            }
                        }
                    }
                }
                ToolDisplayMode.LIST -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // List mode flattens each category into a title item, then one item per
                        // tool, then a spacer item, so individual rows are composed lazily.
                        groupedTools.forEach { (category, tools) ->
                            item(key = "category_title_${category.name}") {
                                CategoryTitle(category = category)
                            }
                            // Item keys are tool type names, and Compose rejects duplicate keys
                            // within one lazy list, so a type must not appear in two categories or
                            // in both the candidate and system lists.
                            items(
                                count = tools.size,
                                key = { index -> tools[index].type.name }
                            ) { position ->
                                CategoryToolRow(
                                    tools = tools,
                                    cursor = position,
                                    selectedTools = selectedTools,
                                    proViewModel = proViewModel,
                                    maxSelection = 20,
                                    otherContext = context,
                                    onToolClick = onToolsUpdated
                                )
                            }
                            item(key = "spacer_${category.name}") {
                                CategorySpacer()
                            }
                        }
                        
                        // 系统工具分组
                        if (systemTools.isNotEmpty()) {
                            item(key = "system_tools_title") {
                                SystemToolsListHeader()
                            }
                            // These keys share the list with the category rows above, so a system
                            // tool type must not also be among the candidate tools.
                            items(
                                count = systemTools.size,
                                key = { index -> systemTools[index].type.name }
                            ) { position ->
                                SystemToolRow(
                                    tools = systemTools,
                                    cursor = position,
                                    selectedTools = selectedSystemTools,
                                    proViewModel = proViewModel,
                                    onToolClick = onSystemToolsUpdated
                                )
                            }
                            item(key = "system_tools_spacer") {
                                SystemToolsSpacer()
                            }
                        }
                    }
                }
                else -> {
                }
            }
        }
        Spacer(modifier = Modifier.height(35.dp))
    }
}

/**
 * One category's icons are wrapped in a fixed-height LazyVerticalGrid so the grid can sit inside a
 * LazyColumn item, which cannot give a vertically scrolling child an unbounded height; the item
 * content comes from ToolGridContent.
 */
@Composable
private fun LazyItemScope.CategoryToolsGrid(
    tools: List<Tool>,
    selectedTools: MutableState<List<ToolType>>,
    proViewModel: ProViewModel,
    maxSelection: Int,
    otherContext: Context,
    onToolClick: (List<ToolType>, Int) -> Unit,
) {
    // BoxWithConstraints exposes the available maxWidth, which is needed to estimate the number of
    // columns before the grid measures itself.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Estimate the column count so the grid gets a fixed height of 64dp per row
        val columns = ((maxWidth + 4.dp) / (48.dp + 4.dp)).toInt().coerceAtLeast(1)
        // The column estimate uses the same 48dp minimum cell and 4dp spacing as the adaptive
        // grid, and the row count is a ceiling division: at 360dp, 364/52 gives 7 columns, and 10
        // tools give (10+6)/7 = 2 rows, so the grid is 128dp tall with no vertical spacing.
        val rows = (tools.size + columns - 1) / columns
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 48.dp),
            modifier = Modifier.fillMaxWidth().height((rows * 64).dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            content = ToolGridContent(tools, selectedTools, proViewModel, maxSelection, otherContext, onToolClick)
        )
    }
}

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
    /**
     * LazyVerticalGrid calls this object as its content lambda, and it emits one item per tool,
     * keyed by type name.
     */
    override fun invoke(grid: LazyGridScope) {
        grid.items(
            items = toolsInCategory,
            key = { it.type.name }
        ) {
            // Each cell is 64dp high, matching the 64dp per row used to size the grid in
            // CategoryToolsGrid.
            Box(
                modifier = Modifier.size(40.dp, 64.dp),
                contentAlignment = Alignment.Center
            ) {
                // Each click builds a fresh list from selected.value instead of mutating it in
                // place, so assigning it to the state counts as a change and triggers
                // recomposition; the callback receives that same list plus the limit.
                ToolIconView(
                    tool = it,
                    onClick = {
                        val toggled = selected.value.toMutableList().also { list ->
                            if (list.contains(it.type)) {
                                // A tool that is already selected can always be removed, even when
                                // the limit has been reached.
                                list.remove(it.type)
                            } else if (list.size < maxSelected) {
                                // Additions go to the end only while below the limit: with
                                // maxSelected 20 and 19 tools picked, the 20th is added, and a
                                // 21st is refused.
                                list.add(it.type)
                            } else {
                                // At the limit the tap only shows a toast whose text is formatted
                                // with maxSelected.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.max_shortcut_buttons_toast, maxSelected),
                                    Toast.LENGTH_SHORT
                                ).show()
                                // The label returns from the whole onClick lambda, not just from
                                // also, so neither the state nor onToolsUpdated is touched when
                                // the limit blocks an addition.
                                return@ToolIconView
                            }
                        }

                        selected.value = toggled
                        onToolsUpdated.invoke(toggled, maxSelected)
                    },
                    maxSize = 32.dp,
                    iconSize = 26.dp,
                    isSelected = selected.value.contains(it.type),
                    isShowProView = !it.free && !proViewModel.canUseProFeatures(),
                    displayMode = ToolDisplayMode.GRID
                )
            }
        }
    }
}

/**
 * The system-tool grid as one item of the enclosing lazy list.
 */
@Composable
private fun LazyItemScope.SystemToolsGrid(
    tools: List<Tool>,
    selectedTools: MutableState<List<ToolType>>,
    proViewModel: ProViewModel,
    onToolClick: (List<ToolType>) -> Unit
) {
    // The grid is sized the same way as the category grids, so it can be nested as a fixed-height
    // item of the outer LazyColumn.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val itemWidth = 48.dp
        // Fixed grid height: enough 64dp rows for every tool at the current width
        val columns = ((maxWidth + 4.dp) / (itemWidth + 4.dp)).toInt().coerceAtLeast(1)
        // For example, at 200dp width 204/52 gives 3 columns, and 7 system tools give (7+2)/3 = 3
        // rows, so gridHeight is 192dp.
        val rows = (tools.size + columns - 1) / columns
        val gridHeight = (rows * 64).dp

        LazyVerticalGrid(
            columns = GridCells.Adaptive(itemWidth),
            modifier = Modifier
                .fillMaxWidth()
                .height(gridHeight),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            items(
                tools,
                key = { tool -> tool.type.name }
            ) { tool ->
                // The 64dp cell height matches the 64dp per row used to size the grid.
                Box(
                    modifier = Modifier.size(width = 40.dp, height = 64.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Reading the selection here, during composition, makes each cell recompose
                    // when selectedTools changes.
                    val isSelected = selectedTools.value.contains(tool.type)
                    val isLocked = !tool.free && !proViewModel.canUseProFeatures()
                    // Selected system tools are drawn with GRID_SELECTED, whereas the category
                    // grid always passes GRID and relies on isSelected alone.
                    val displayMode = if (isSelected) ToolDisplayMode.GRID_SELECTED else ToolDisplayMode.GRID

                    ToolIconView(
                        tool = tool,
                        onClick = {
                            val currentList = selectedTools.value.toMutableList()
                            if (currentList.contains(tool.type)) {
                                // Removing is unconditional, and onClick always writes a new list
                                // to the state and reports it, since this handler has no early
                                // return.
                                currentList.remove(tool.type)
                            } else {
                                // New selections go to the end, so the list keeps the order they
                                // were picked in. No selection limit is applied here.
                                currentList.add(tool.type)
                            }
                            selectedTools.value = currentList
                            onToolClick(currentList)
                        },
                        maxSize = 28.dp,
                        iconSize = 20.dp,
                        isSelected = isSelected,
                        isShowProView = isLocked,
                        displayMode = displayMode
                    )
                }
            }
        }
    }
}

/**
 * Shows the category's localized name as the heading above its rows in list mode.
 */
@Composable
private fun LazyItemScope.CategoryTitle(category: ToolCategory) {
    Text(
        text = stringResource(category.displayNameResId),
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}

/**
 * One tool row by index. An index out of range renders nothing instead of throwing.
 */
@Composable
private fun LazyItemScope.CategoryToolRow(
    tools: List<Tool>,
    cursor: Int,
    selectedTools: MutableState<List<ToolType>>,
    proViewModel: ProViewModel,
    maxSelection: Int,
    otherContext: Context,
    onToolClick: (List<ToolType>, Int) -> Unit
) {
    // The index comes from items(count = tools.size) in the caller, so it normally falls within
    // range.
    val tool = tools.getOrNull(cursor) ?: return
    val isSelected = selectedTools.value.contains(tool.type)
    // Locked means the tool is not free and ProViewModel reports no access to pro features; this
    // only feeds isShowProView, and the onClick below does not consult it.
    val isLocked = !tool.free && !proViewModel.canUseProFeatures()
    val displayMode = ToolDisplayMode.LIST

    ToolIconView(
        tool = tool,
        onClick = {
            val currentList = selectedTools.value.toMutableList()
            if (currentList.contains(tool.type)) {
                currentList.remove(tool.type)
            } else {
                // The limit is checked only before an addition: with maxSelection 20 and 20
                // picked, tapping an unselected tool shows the toast, while tapping a selected one
                // still removes it.
                if (currentList.size >= maxSelection) {
                    Toast.makeText(
                        otherContext,
                        otherContext.getString(R.string.max_shortcut_buttons_toast, maxSelection),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Returning from the onClick lambda leaves both selectedTools and the callback
                    // untouched, matching the grid handler's behavior at the limit.
                    return@ToolIconView
                }
                currentList.add(tool.type)
            }
            selectedTools.value = currentList
            onToolClick(currentList, maxSelection)
        },
        maxSize = 32.dp,
        iconSize = 26.dp,
        isSelected = isSelected,
        isShowProView = isLocked,
        displayMode = displayMode
    )
}
