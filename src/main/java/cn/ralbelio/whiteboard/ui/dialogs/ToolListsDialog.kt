/*
 * Shows a tool picker dialog that lists the given tool types grouped by category, either as an
 * icon grid or as a list. ToolListsDialog sizes the container from screen fractions and hands off
 * to ToolListsDialogContent. That function groups the tools through ToolProvider, keeps the
 * selected type and the display mode as Compose state, and builds a lazy grid or a lazy column.
 * Each tool cell wraps the shared click handler in a SelectToolAction bound to its own tool, so a
 * tap records the selection, reports it to the caller and then closes the dialog.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.platform.testTag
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
 * 通用工具选择弹窗
 *
 * @param title 弹窗标题
 * @param tools 要显示的工具类型列表
 * @param currentTool 当前选中的工具
 * @param onToolSelected 工具选择回调
 * @param onDismiss 关闭弹窗回调
 * @param initialDisplayMode 显示模式，默认为GRID
 * @param footerContent 可选底部自定义内容
 */
@Composable
fun ToolListsDialog(
    proViewModel: ProViewModel,
    title: String,
    tools: List<ToolType>,
    currentTool: ToolType,
    onToolSelected: (Tool) -> Unit,
    onDismiss: () -> Unit,
    initialDisplayMode: ToolDisplayMode = ToolDisplayMode.GRID,
    footerContent: @Composable (() -> Unit)? = null
) {
    val context = LocalContext.current

    val dialogWidth = DisplayUtils.widthFraction(context)
    val dialogHeight = DisplayUtils.heightFraction(context, 0.85f)

    // Padding comes after the fractional fill, so it insets the content inside the sized box: a
    // 360dp wide box leaves 330dp for the content after 15dp on each side.
    val dialogModifier = Modifier
        .fillMaxWidth(dialogWidth)
        .fillMaxHeight(dialogHeight)
        .padding(
            horizontal = 15.dp,
            vertical = 0.dp
        )

    // canUseProFeatures is passed as a function reference, so the Pro check runs each time a tool
    // item composes rather than once here.
    ToolListsDialogContent(
        title = title,
        tools = tools,
        currentTool = currentTool,
        onToolSelected = onToolSelected,
        onDismiss = onDismiss,
        canUseProFeatures = proViewModel::canUseProFeatures,
        modifier = dialogModifier,
        initialDisplayMode = initialDisplayMode,
        footerContent = footerContent
    )
}

/**
 * 对话框内容组件
 *
 * @param title 对话框标题
 * @param tools 要显示的工具类型列表
 * @param currentTool 当前选中的工具
 * @param onToolSelected 工具选择回调
 * @param onDismiss 关闭对话框回调
 * @param canUseProFeatures 判断当前是否允许使用 Pro 工具
 * @param modifier 对话框容器的修饰符
 * @param initialDisplayMode 显示模式（网格或列表），默认为 GRID
 */
@Composable
fun ToolListsDialogContent(
    title: String,
    tools: List<ToolType>,
    currentTool: ToolType,
    onToolSelected: (Tool) -> Unit,
    onDismiss: () -> Unit,
    canUseProFeatures: () -> Boolean,
    modifier: Modifier = Modifier,
    initialDisplayMode: ToolDisplayMode = ToolDisplayMode.GRID,
    footerContent: @Composable (() -> Unit)? = null
) {
    // Keyed on currentTool, so a caller passing a different current tool resets the highlight;
    // otherwise the value set by a click persists across recompositions.
    var selectedTool by remember(currentTool) { mutableStateOf(currentTool) }
    // Not keyed, so a later change to initialDisplayMode is ignored while this composable stays in
    // the composition; only onSwitchMode changes it.
    var displayMode by remember { mutableStateOf(initialDisplayMode) }
    
    // 将工具按分类分组并且根据 ToolProvider.categoryOrder 的顺序排序
    val groupedTools = remember(tools) {
        // Recomputed only when the tools list changes; groupBy keeps the order that
        // getToolsByTypes returns within each category.
        ToolProvider.getToolsByTypes(tools)
            .groupBy { it.category }
            .toSortedMap { key1, key2 ->
                val index1 = ToolProvider.categoryOrder.indexOf(key1).let { if (it == -1) Int.MAX_VALUE else it }
                val index2 = ToolProvider.categoryOrder.indexOf(key2).let { if (it == -1) Int.MAX_VALUE else it }
                index1.compareTo(index2)
            }
    }

    // Order matters: the highlight updates first, then the caller gets the tool, then the dialog
    // is asked to close.
    val onToolClick: (Tool) -> Unit = { tool ->
        selectedTool = tool.type
        onToolSelected(tool)
        onDismiss()
    }

    val onSwitchMode: () -> Unit = {
        displayMode = if (displayMode == ToolDisplayMode.GRID) {
            ToolDisplayMode.LIST
        } else {
            ToolDisplayMode.GRID
        }
    }

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 标题
        DialogTitleBar(
            title = title,
            onDismiss = onDismiss,
            modifier = Modifier.testTag("tool_list_header")
        )

        // Display based on selected mode
        key(displayMode) {
            // Any display mode other than GRID or LIST falls to the empty else branch and shows
            // only the title bar.
            when(displayMode) {
                ToolDisplayMode.GRID -> {
                    // Adaptive cells fit as many columns as the width allows, each at least 48dp
                    // wide, with 4dp between them.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(48.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .testTag("tool_list_content"),
                        contentPadding = PaddingValues(
                            top = 10.dp,
                            bottom = 35.dp
                        ),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // maxLineSpan makes the toggle take a whole grid row instead of one cell;
                        // the category headers and the footer use the same span.
                        item(span = { GridItemSpan(maxLineSpan) }, key = "display_mode") {
                            ToolDisplayModeToggle(displayMode, onSwitchMode)
                        }
                        groupedTools.forEach { (category, toolList) ->
                            // 分类标题
                            item(span = { GridItemSpan(maxLineSpan) }, key = "category_${category.name}") {
                                GridCategoryHeader(
                                    modifier = Modifier
                                )
                            }
                            // Lazy keys must be unique within the container, so a tool type may
                            // appear only once across all categories. Inside the grid the receiver
                            // is LazyGridItemScope, which selects the grid overload of ToolItem.
                            items(toolList, key = { tool -> tool.type.toString() }) { tool ->
                                ToolItem(tool, selectedTool, canUseProFeatures, onToolClick)
                            }
                        }
                        if(footerContent != null) {
                            item(span = { GridItemSpan(maxLineSpan) }, key = "custom_background_settings") {
                                footerContent()
                            }
                        }
                    }
                }
                ToolDisplayMode.LIST -> {
                    // weight(1f) gives the lazy container the height left below the title bar.
                    // Both branches use it, so each gets a bounded height inside the Column.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .testTag("tool_list_content"),
                        contentPadding = PaddingValues(
                            top = 10.dp,
                            bottom = 35.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        item(key = "display_mode") {
                            ToolDisplayModeToggle(displayMode, onSwitchMode)
                        }
                        groupedTools.forEach { (category, toolList) ->
                            // 分类标题
                            item (key = "category_title_${category.name}") {
                                ToolCategoryHeader(category)
                            }

                            // Here the receiver is LazyItemScope, so the list overload of ToolItem
                            // is used for the same tools.
                            items(toolList, key = { tool -> tool.type.toString() }) { tool ->
                                ToolItem(tool, selectedTool, canUseProFeatures, onToolClick)
                            }

                            // 分类之间添加间距
                            item(key = "spacer_${category.name}") {
                                // A spacer follows every category, including the last one before
                                // the footer.
                                ListSpacer()
                            }
                        }
                        if(footerContent != null) {
                            item(key = "custom_background_settings") {
                                footerContent()
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }
}

/**
 * Shows a right-aligned button that names the mode a tap switches to. In GRID mode it shows the
 * list icon and the as_list text, and in any other mode it shows the grid icon and the as_icons
 * text.
 */
@Composable
internal fun ToolDisplayModeToggle(
    displayMode: ToolDisplayMode,
    onClick: () -> Unit
) {
    // The two outer paddings stack, giving 8dp on the top and sides and 23dp below. In the inner
    // row, clickable comes before padding, so the 8dp padding is part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .padding(bottom = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        // 点击切换展示方式（网格/列表）
        Row(
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(8.dp)
                .testTag("tool_list_display_mode"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = if(displayMode == ToolDisplayMode.GRID) {
                    Icons.Default.List
                } else {
                    Icons.Default.GridView
                },
                contentDescription = stringResource(R.string.switch_display_mode),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(
                    if (displayMode == ToolDisplayMode.GRID) R.string.as_list
                    else R.string.as_icons
                ),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Being an extension on LazyItemScope, this header can only be called from lazy list items; its
 * text comes from the category's string resource.
 */
@Composable
private fun LazyItemScope.ToolCategoryHeader(category: ToolCategory) {
    Text(
        text = stringResource(category.displayNameResId),
        modifier = Modifier.padding(vertical = 8.dp),
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Renders one tool cell of the grid. The test tag has the same form as the grid key, so tests find
 * a cell by tool type.
 */
@Composable
private fun LazyGridItemScope.ToolItem(
    tool: Tool,
    selectedTool: ToolType,
    canUseProFeatures: () -> Boolean,
    selectTool: (Tool) -> Unit,
) {
    // Each grid cell fills its column width at a fixed 64dp height and centres the icon. The test
    // tag uses tool_ plus the type's name, while the lazy key uses the type's toString.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .testTag("tool_${tool.type.name}"),
        contentAlignment = Alignment.Center,
    ) {
        // Selection is judged by comparing tool types, so the highlight follows selectedTool and
        // not object identity. The Pro badge shows only when the tool is not free and
        // canUseProFeatures returns false.
        ToolIconView(
            tool = tool,
            onClick = SelectToolAction(selectTool, tool),
            maxSize = 32.dp,
            iconSize = 26.dp,
            isSelected = selectedTool == tool.type,
            // Badge only for paid tools when pro features are unavailable
            isShowProView = !tool.free && !canUseProFeatures(),
            displayMode = ToolDisplayMode.GRID,
        )
    }
}

/**
 * Renders one tool row of the list.
 */
@Composable
private fun LazyItemScope.ToolItem(
    tool: Tool,
    selectedTool: ToolType,
    canUseProFeatures: () -> Boolean,
    selectTool: (Tool) -> Unit,
) {
    // A list row has no fixed size and pins its content to the top start.
    Box(
        modifier = Modifier.testTag("tool_${tool.type.name}"),
        contentAlignment = Alignment.TopStart,
    ) {
        // This passes the same values as the grid cell (32dp max size, 26dp icon, selection and
        // Pro badge flags) by position, with LIST as the display mode.
        ToolIconView(
            tool,
            SelectToolAction(selectTool, tool),
            32.dp,
            26.dp,
            selectedTool == tool.type,
            !tool.free && !canUseProFeatures(),
            ToolDisplayMode.LIST,
        )
    }
}

/**
 * Binds one tool to the shared selection callback as a no-argument function, so each item's click
 * hands its own tool to onToolClick.
 */
private class SelectToolAction(
    private val selectTool: (Tool) -> Unit,
    private val tool: Tool,
) : () -> Unit {
    override fun invoke() {
        selectTool(tool)
    }
}
