/*
 * Renders a vertical bar of the user's shortcut tools beside the whiteboard, plus two bottom
 * sheets that can be opened from it. Shortcutbar collects tool-list and tool-config state from
 * ToolsViewModel, resolves and sorts the custom tool types, and lays them out in one narrow column
 * or, above nine tools, in a two-wide grid. Each tool icon goes through RenderToolIcon, which
 * decides highlighting and, on click, either asks for the pro upgrade or sets the current tool and
 * calls useTrialAccess. Two saveable flags, set by the "more" and "shortcut selection" icons and
 * cleared on dismiss, decide whether the all-tools sheet or the shortcut editor sheet is shown.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChecklistRtl
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.components.ToolIconView
import cn.ralbelio.whiteboard.ui.dialogs.MoreOption
import cn.ralbelio.whiteboard.ui.dialogs.ToolListsDialog
import cn.ralbelio.whiteboard.ui.dialogs.TooltobeSelectDialog
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolCategory
import cn.ralbelio.whiteboard.ui.tools.data.ToolConfig
import cn.ralbelio.whiteboard.ui.tools.data.ToolIcon
import cn.ralbelio.whiteboard.ui.tools.data.ToolProvider
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

/**
 * Log tag used by every catch block in this file; each failure is logged and replaced with an
 * empty or zero fallback.
 */
private const val TAG = "Shortcutbar"


/**
 * context, pageSize and imageSelectionCallback are only forwarded to setCurrentTool, while
 * onOptionSelected receives UPGRADE_TO_PRO when a locked tool is tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Shortcutbar(
    viewModel: ToolsViewModel,
    whiteboardViewModel: WhiteboardViewModel,
    proViewModel: ProViewModel,
    modifier: Modifier = Modifier,
    context: Context,
    imageSelectionCallback: ImageSelectionCallback,
    onOptionSelected: (MoreOption) -> Unit
) {
    // Read as a plain value on each recomposition. While isFocused is true the icon column is not
    // drawn, but an already open sheet below stays visible because the sheets sit outside that
    // check.
    val   isLefttoolbarVisible = viewModel.leftToolbarState.collectAsState().value.isFocused
    // rememberSaveable keeps an open sheet open across configuration changes; both flags start
    // false, so no sheet shows on first composition.
    val showtobeSelectedTools = rememberSaveable { mutableStateOf(false) }
    val showallTools = rememberSaveable { mutableStateOf(false) }
    val toolListsState = viewModel.toolListsState.collectAsState()
    val toolConfig = viewModel.toolConfig.collectAsState()
    
    // A missing page falls back per dimension, so a null currentPage yields Size(0f, 0f), and that
    // value is still passed to setCurrentTool on clicks.
    val pageSize = try {
        Size(
            whiteboardViewModel.currentPage.value?.width ?: 0f,
            whiteboardViewModel.currentPage.value?.height ?: 0f
        )
    } catch (e: Exception) {
        Log.e(TAG, "Error getting page size", e)
        Size(0f, 0f)
    }
    
    // Keyed on the customTools collection, so resolving and sorting rerun only when that list
    // changes, not on every config change.
    val customTools = remember(toolListsState.value.customTools) {
        try {
            // Tools are ordered by category first, then by their index in the user's list; a type
            // not found there gets Int.MAX_VALUE and sorts last in its category. With customTools
            // [Pen, Eraser] in the same category, Pen (index 0) comes before Eraser (index 1).
            ToolProvider.getToolsByTypes(toolListsState.value.customTools.toList())
                .sortedWith(
                    // By category first, then by position in the user's custom list
                    compareBy<Tool>(
                        CategoryOrderComparator,
                        { tool ->
                            toolListsState.value.customTools.indexOf(tool.type)
                                .takeIf { it >= 0 } ?: Int.MAX_VALUE
                        }
                    )
                )
        } catch (e: Exception) {
            Log.e(TAG, "Error sorting tools", e)
            emptyList()
        }
    }

    // skipPartiallyExpanded makes each sheet open straight to full height rather than stopping
    // halfway.
    val showtobeSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val showallSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    Box(
        
        modifier = modifier
            .padding(2.dp)
            .background(Color.Transparent)
    ) {
        if(!isLefttoolbarVisible){
            // More than nine tools switch to an 80dp two-wide grid; nine or fewer use a single
            // 40dp column. For example, 10 tools give 5 full rows, and 11 give 6 rows with one
            // icon in the last.
            if (customTools.size > 9) {
                Column(
                    modifier = Modifier.padding(2.dp).width(80.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    val groupedTools = try {
                        // chunked(2) returns pairs, except that the last chunk holds a single tool
                        // when the count is odd, which is why each cell checks the chunk size.
                        customTools.chunked(2)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error chunking tools", e)
                        emptyList()
                    }
                    groupedTools.forEach { pair ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier.width(32.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // chunked never returns an empty chunk, so the first cell is
                                // always filled in practice.
                                if (pair.isNotEmpty()) {

                                    var remainingTool = pair[0]
                                    RenderToolIcon(
                                        remainingTool,
                                        toolConfig.value,
                                        proViewModel,
                                        context,
                                        pageSize,
                                        viewModel,
                                        imageSelectionCallback,
                                        onOptionSelected
                                    )
                                }
                            }
                            
                            // Fixed 8dp gap between the two 32dp cells, so every row has the same
                            // width whatever its icons are.
                            Spacer(modifier = Modifier.width(8.dp))
                            
                            Box(
                                modifier = Modifier.width(32.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // For an odd count the last row's second cell stays empty, but its
                                // Box keeps the 32dp width, so the lone icon stays in the left
                                // column.
                                if (pair.size > 1) {
                                    var remainingTool = pair[1]

                                    RenderToolIcon(
                                        remainingTool,
                                        toolConfig.value,
                                        proViewModel,
                                        context,
                                        pageSize,
                                        viewModel,
                                        imageSelectionCallback,
                                        onOptionSelected
                                    )
                                }
                            }
                        }
                    }

                    // After the tool rows, a final row holds the "more" and "shortcut selection"
                    // entries side by side in the same 32dp cells.
                    Spacer(modifier = Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Keyed on the state holder object rather than its value, so the lambda is
                        // created once and reused across recompositions.
                        val more = remember(showallTools) {
                            {
                                showallTools.value = true
                            }
                        }
                        Box(
                            modifier = Modifier.width(32.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            OpenMoreTool(more)

                        }
                        Spacer(modifier = Modifier.width(8.dp))

                        Box(
                            modifier = Modifier.width(32.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            val addition = remember(showtobeSelectedTools) {
                                {
                                    showtobeSelectedTools.value = true
                                }
                            }
                            SetShortcutTool(addition)

                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }
            } else {
                // Single-column layout: tools are stacked directly, followed by the two action
                // entries, with no pairing.
                Column(
                    modifier = Modifier.padding(8.dp).width(40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    customTools.forEach { tool ->
                        RenderToolIcon(
                            tool,
                            toolConfig.value,
                            proViewModel,
                            context,
                            pageSize,
                            viewModel,
                            imageSelectionCallback,
                            onOptionSelected
                        )
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // Opens the all-tools sheet by setting the flag that the ModalBottomSheet
                    // below observes.
                    OpenMoreTool(
                        remember(showallTools) {
                            {
                                showallTools.value = true
                            }
                        }
                    )

                    SetShortcutTool(
                        remember(showtobeSelectedTools) {
                            {
                                showtobeSelectedTools.value = true
                            }
                        }
                    )

                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }
    }

    LaunchedEffect(showallTools.value) { if (showallTools.value) {} }
    LaunchedEffect(showtobeSelectedTools.value) { if (showtobeSelectedTools.value) {} }

    // The all-tools sheet lists every tool from toolListsState, not only the shortcuts, and marks
    // the current primary tool.
    if (showallTools.value)
        ModalBottomSheet(
            onDismissRequest = remember(showallTools) {
                {
                    showallTools.value = false
                }
            },
            sheetState = showallSheetState
        ) {
            ToolListsDialog(
                proViewModel = proViewModel,
                title = stringResource(R.string.open_all_tools),
                tools = toolListsState.value.allTools,
                currentTool = toolConfig.value.primaryTool,
                onToolSelected = { tool ->
                    if (!tool.free && !proViewModel.canUseProFeatures() && toolConfig.value.primaryTool != tool.type) {
                        // Reached only when the tool is not free, pro features are unavailable,
                        // and the tool is not already primary, so the current tool can still be
                        // re-picked without the upgrade prompt.
                        onOptionSelected(MoreOption.UPGRADE_TO_PRO)
                    } else {
                        viewModel.setCurrentTool(context, pageSize, tool.type, imageSelectionCallback)
                        // useTrialAccess is called after every allowed selection, including free
                        // tools. The sheet then closes whichever branch was taken.
                        proViewModel.useTrialAccess()
                    }
                    showallTools.value = false
                },
                onDismiss = remember(showallTools) {
                    {
                        showallTools.value = false
                    }
                }
            )
        }

    // The shortcut editor sheet edits both the user's custom tools and the system tool set, each
    // with its own candidate list.
    if (showtobeSelectedTools.value)
        ModalBottomSheet(
            onDismissRequest =
                remember(showtobeSelectedTools) {
                    {
                        showtobeSelectedTools.value = false
                    }
                },
            sheetState = showtobeSheetState
        ) {
            // The two updaters are built on each recomposition from viewModel, context and the
            // state holder. The sheet only closes through onDismiss or the dismiss request, not
            // when the lists are updated.
            TooltobeSelectDialog(
                proViewModel = proViewModel,
                title = stringResource(id = R.string.shortcut_tools_title),
                tobeSelectedTools = toolListsState.value.tobeSelectedTools,
                customTools = toolListsState.value.customTools,
                tobeSelectedSystemTools = toolListsState.value.tobeSelectedSystemTools,
                customSystemTools = toolListsState.value.customSystemTools,
                onToolsUpdated = CustomToolsUpdater(viewModel, context, toolListsState),
                onSystemToolsUpdated = CustomSystemToolsUpdater(viewModel, context, toolListsState),
                onDismiss =
                    remember(showtobeSelectedTools) {
                        {
                            showtobeSelectedTools.value = false
                        }
                    }
            )
        }
}

/**
 * Shared by both layouts, so highlighting and the pro lock behave the same in the column and in
 * the grid.
 */
@Composable
private fun RenderToolIcon(
    tool: Tool,
    config: ToolConfig,
    proViewModel: ProViewModel,
     context: Context,
    pageSize: Size,
    viewModel: ToolsViewModel,
    callback: ImageSelectionCallback,
    onOptionSelected: (MoreOption) -> Unit
) {
    // An icon is highlighted if it is the primary tool or if its toggle in the config is on. For
    // example, with Pen primary and dashEnabled true, both Pen and Dash are highlighted, and
    // TransparentColor is highlighted whenever transparency is not 1f, such as 0.5f.
    val isSelected = remember(tool.type, config) {
        config.primaryTool == tool.type
                || (tool.type == ToolType.Dash && config.dashEnabled)
                || (tool.type == ToolType.Fill && config.fillEnabled)
                || (tool.type == ToolType.TransparentColor && config.transparency != 1f)
                || (tool.type == ToolType.Layer && config.createAsLayer)
                || (tool.type == ToolType.LaserPen && config.laserPen)
    }

    // The lock badge appears for any non-free tool without pro access, even on the current primary
    // tool, which can still be clicked.
    ToolIconView(
        tool = tool,
        onClick = {
            try {
                // Same gate as in the all-tools sheet: a locked tool only triggers the upgrade
                // option unless it is already primary.
                if (!tool.free && !proViewModel.canUseProFeatures() && config.primaryTool != tool.type) {
                    onOptionSelected(MoreOption.UPGRADE_TO_PRO)
                } else {
                    viewModel.setCurrentTool(context, pageSize, tool.type, callback)
                    proViewModel.useTrialAccess()
                }
            } catch (e: Exception) {
                // A failure in setCurrentTool or the pro calls is logged and swallowed, so the
                // click simply has no effect.
                Log.e(TAG, "Error handling tool click", e)
            }
        },
        isSelected = isSelected,
        isShowProView = !tool.free && !proViewModel.canUseProFeatures()
    )
}

/**
 * Receives the lambda that sets showallTools, from whichever layout is active.
 */
@Composable
private fun OpenMoreTool(onClick: () -> Unit) {
    // This is a synthetic entry used only for its icon and label. Its click goes to the passed
    // lambda, so the InsertPhotos type does not choose the action here. Because free is true and
    // isShowProView is false, it never shows a lock.
    ToolIconView(
        tool = Tool(
            ToolType.InsertPhotos,
            ToolIcon.Vector(Icons.Outlined.MoreHoriz),
            null,
            category = ToolCategory.Function,
            free = true,
            color = Color.Black,
            name = stringResource(R.string.open_all_tools),
            contentDescription = stringResource(R.string.open_all_tools)
        ),
        onClick = onClick,
        isSelected = false,
        isShowProView = false
    )
}


/**
 * Like OpenMoreTool, this builds a synthetic free InsertPhotos entry only for its checklist icon
 * and label, and its click sets showtobeSelectedTools to open the shortcut editor.
 */
@Composable
private fun SetShortcutTool(onClick: () -> Unit) {
    ToolIconView(
        tool = Tool(
            ToolType.InsertPhotos,
            ToolIcon.Vector(Icons.Outlined.ChecklistRtl),
            null,
            category = ToolCategory.Function,
            free = true,
            color = Color.Black,
            name = stringResource(R.string.open_shortcut_selection),
            contentDescription = stringResource(R.string.open_shortcut_selection)
        ),
        onClick = onClick,
        isSelected = false,
        isShowProView = false
    )
}
