package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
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
        // toMutableList makes a new list, so edits here do not touch the caller's list. Because
        // the state is keyed on initialCustomTools, a new customTools list from the caller
        // replaces any selection made locally.
        mutableStateOf(initialCustomTools.toMutableList())
    }
    // 当前选中的系统按钮
    val selectedSystemTools = remember(initialCustomSystemTools) {
        // Same rule as selectedTools: a new customSystemTools list resets the system selection.
        mutableStateOf(initialCustomSystemTools.toMutableList())
    }

    val tools = remember(toolsByTypes) { ToolProvider.getToolsByTypes(toolsByTypes) }
    val systemTools = remember(systemToolTypes) { ToolProvider.getToolsByTypes(systemToolTypes) }

    // 按分类组织工具
    val groupedTools = remember(tools) {
        // groupBy keeps each category's tools in input order. toSortedMap then orders the
        // categories by their index in ToolProvider.categoryOrder, and a category missing from
        // that list ranks as Int.MAX_VALUE, after every listed one.
        tools.groupBy { it.category }
            .toSortedMap(
                compareBy<ToolCategory> { category ->
                    ToolProvider.categoryOrder.indexOf(category).takeIf { it != -1 } ?: Int.MAX_VALUE
                })
    }

    // The dialog takes a width fraction and 85% of the height from DisplayUtils, and the scrolling
    // list fills whatever that leaves.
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
            // The count is shown against 20, the same limit passed as maxSelection to the grids
            // and rows.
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
                        // Any mode other than GRID switches to GRID.
                        displayMode = if (displayMode == ToolDisplayMode.GRID) {
                            ToolDisplayMode.LIST
                        } else {
                            ToolDisplayMode.GRID
                        }
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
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
        // Keying on displayMode throws away the previous mode's subtree on every toggle, so scroll
        // position and any state remembered inside the rows start fresh instead of carrying over
        // between the two layouts.
        key(displayMode) {
            when (displayMode) {
                ToolDisplayMode.GRID -> {
                    // weight(1f) gives the list whatever height is left between the header rows
                    // and the bottom spacer, so it scrolls inside the dialog's fixed height.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // In grid mode a whole category is one lazy item, and CategoryToolsGrid
                        // lays out its tools. List mode below makes one item per tool instead.
                        groupedTools.forEach { (category, tools) ->
                            item(key = "category_${category.name}") {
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
                            // The system section is added only when there are system tools. Its
                            // keys are fixed strings, which stay distinct from the "category_"
                            // keys in the same list.
                            item(key = "system_tools_title") {
                                SystemToolsHeader()
                            }
                            item(key = "system_tools_grid") {
                                // System tools report changes through onSystemToolsUpdated and
                                // keep their own selection, separate from the shortcut tools and
                                // their limit of 20.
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
                        groupedTools.forEach { (category, tools) ->
                            item(key = "category_title_${category.name}") {
                                CategoryTitle(category = category)
                            }
                            // Rows are keyed by tool type name, so a row keeps its item identity
                            // when the list around it changes.
                            items(
                                count = tools.size,
                                key = { index -> tools[index].toolType.name }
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
                            items(
                                count = systemTools.size,
                                key = { index -> systemTools[index].toolType.name }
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
