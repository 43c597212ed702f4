/*
 * Renders the whiteboard's left vertical toolbar. It holds a focus toggle, undo and redo, clear
 * actions, page, bookmark and file entry points, and icons for each optional drawing tool the
 * current tool configuration turns on. UndoRedobar collects state flows from the tools, canvas and
 * whiteboard view models and decides from them which buttons to show. Clicks become view-model
 * calls, or set local flags that open the dialogs and bottom sheets composed after the toolbar
 * column. On an infinite canvas it also builds three system bookmarks from document anchors, using
 * systemBookmark and safeAnchor so that a missing or non-finite anchor falls back to the middle of
 * the world size.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.rounded.Redo
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.data.model.BookmarkSystemType
import cn.ralbelio.whiteboard.data.model.CanvasBookmark
import cn.ralbelio.whiteboard.data.model.InfiniteCanvasAnchor
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.components.FunctionButton
import cn.ralbelio.whiteboard.ui.components.ToolIconView
import cn.ralbelio.whiteboard.ui.dialogs.ActionConfirmationSettingsDialog
import cn.ralbelio.whiteboard.ui.dialogs.BookmarksDialog
import cn.ralbelio.whiteboard.ui.dialogs.FilesDialog
import cn.ralbelio.whiteboard.ui.dialogs.LaserPenSettingsDialog
import cn.ralbelio.whiteboard.ui.dialogs.PagesDialog
import cn.ralbelio.whiteboard.ui.export.ExportViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.ToolProvider
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import cn.ralbelio.whiteboard.R
import kotlinx.coroutines.launch

/**
 * Composes the toolbar and every popup it owns. The viewport scale and offset and the canvas world
 * size feed only the bookmark features. When isCollaborationMode is true, undo and redo show a
 * toast instead of running, and the files button calls onCollaborationRequested instead of opening
 * the files sheet.
 */
@Composable
fun UndoRedobar(
    viewModel: ToolsViewModel,
    canvasViewModel: CanvasViewModel,
    whiteboardViewModel: WhiteboardViewModel,
    exportViewModel: ExportViewModel,
    proViewModel: ProViewModel,
    currentScale: Float,
    currentOffset: Offset,
    canvasWorldSize: Size,
    isCollaborationMode: Boolean = false,
    onCollaborationRequested: () -> Unit = {},
    onJumpToBookmark: (CanvasBookmark) -> Unit,
    modifier: Modifier = Modifier
) {
    // Context is captured during composition because the click lambdas need it for toasts and for
    // the settings toggles on the tools view model, and LocalContext cannot be read inside those
    // lambdas.
    val context = LocalContext.current
    val leftToolbarState by viewModel.leftToolbarState.collectAsState()
    val toolListsState by viewModel.toolListsState.collectAsState()
    val movableTextStates by viewModel.movableTextStates.collectAsState()
    val activeTextEditorState by viewModel.activeTextEditorState.collectAsState()
    val movableImageStates by viewModel.movableImageStates.collectAsState()
    val lockedImageStates by viewModel.lockedImageStates.collectAsState()
    val activeImageEditorState by viewModel.activeImageEditorState.collectAsState()
    val currentDocument by whiteboardViewModel.currentDocument.collectAsState()
    val toolConfig by viewModel.toolConfig.collectAsState()
    val canvasState by canvasViewModel.canvasState.collectAsState()
    val scope = rememberCoroutineScope()
    // A null document counts as not infinite, so while no document is loaded the page button shows
    // and the bookmark button does not.
    val isInfiniteCanvas = currentDocument?.metadata?.isInfiniteCanvas == true
    val documentBookmarks = currentDocument?.metadata?.bookmarks ?: emptyList()
    // 仅保留坐标有效的最近笔画锚点
    val recentStrokeAnchors = (currentDocument?.metadata?.infiniteRecentStrokeAnchors ?: emptyList())
        .filter { it.worldX.isFinite() && it.worldY.isFinite() }
    // Titles are resolved here because stringResource is a composable call, and the calculation
    // block of remember below does not allow composable calls.
    val firstStrokeBookmarkTitle = stringResource(R.string.bookmark_first_stroke)
    val likelyContentBookmarkTitle = stringResource(R.string.bookmark_likely_content)
    val lastStrokeBookmarkTitle = stringResource(R.string.bookmark_last_stroke)
    // True when any movable or locked text or image state exists or a text or image editor is
    // open; this flag alone decides whether the clear-whole-canvas button appears.
    val hasOtherFloatingLayers = movableTextStates.isNotEmpty() ||
        activeTextEditorState != null ||
        movableImageStates.isNotEmpty() ||
        lockedImageStates.isNotEmpty() ||
        activeImageEditorState != null

    // Rebuilt only when one of these keys changes. On a fixed canvas the list is empty. Otherwise
    // it always holds exactly three entries in first-stroke, likely-content, last-stroke order,
    // even when an anchor is null, because systemBookmark substitutes the world centre.
    val systemBookmarks = remember(
        isInfiniteCanvas,
        currentDocument?.metadata?.firstStrokeAnchor,
        currentDocument?.metadata?.likelyContentAnchor,
        currentDocument?.metadata?.lastStrokeAnchor,
        currentScale,
        currentOffset,
        canvasWorldSize
    ) {
        if (!isInfiniteCanvas) {
            emptyList<CanvasBookmark>()
        } else {
            listOf(
                systemBookmark(
                    currentOffset = currentOffset,
                    worldSize = canvasWorldSize,
                    type = BookmarkSystemType.FIRST_STROKE,
                    title = firstStrokeBookmarkTitle,
                    anchor = currentDocument?.metadata?.firstStrokeAnchor
                ),
                systemBookmark(
                    currentOffset = currentOffset,
                    worldSize = canvasWorldSize,
                    type = BookmarkSystemType.LIKELY_CONTENT,
                    title = likelyContentBookmarkTitle,
                    anchor = currentDocument?.metadata?.likelyContentAnchor
                ),
                systemBookmark(
                    currentOffset = currentOffset,
                    worldSize = canvasWorldSize,
                    type = BookmarkSystemType.LAST_STROKE,
                    title = lastStrokeBookmarkTitle,
                    anchor = currentDocument?.metadata?.lastStrokeAnchor
                )
            )
        }
    }
    // System bookmarks come first, so the dialog lists them ahead of the document's own bookmarks;
    // on a non-infinite canvas this is just the document list.
    val allBookmarks = remember(systemBookmarks, documentBookmarks) {
        systemBookmarks + documentBookmarks
    }

    // 弹窗与抽屉状态
    var showPagesDialog by remember { mutableStateOf(false) }
    var showFilesDialog by remember { mutableStateOf(false) }
    // The MutableState object is kept next to the delegated variable so that ShowBookmarks,
    // BookmarksDismiss and JumpToBookmark are handed the state holder itself rather than a Boolean
    // copy.
    val showBookmarksDialogState = remember { mutableStateOf(false) }
    var showBookmarksDialog by showBookmarksDialogState
    var showDeleteDrawingLayerDialog by remember { mutableStateOf(false) }
    var showClearCanvasDialog by remember { mutableStateOf(false) }
    var showDeleteDrawingLayerSheet by remember { mutableStateOf(false) }
    var showClearCanvasSheet by remember { mutableStateOf(false) }
    var showLaserPenSettingsSheet by remember { mutableStateOf(false) }
    // Each sheet gets its own state with skipPartiallyExpanded set, so it opens straight to full
    // height instead of stopping at a partial height.
    val pagesSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val filesSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val bookmarksSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val deleteDrawingLayerSettingsSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val clearCanvasSettingsSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val laserPenSettingsSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // 从ToolProvider获取工具
    val curveTool = remember { ToolProvider.getToolByType(ToolType.Dash) }
    // These lookups have no remember key, so each runs once for the lifetime of this composable; a
    // null result hides that icon through the let calls further down.
    val fillTool = remember { ToolProvider.getToolByType(ToolType.Fill) }
    val transparentTool = remember { ToolProvider.getToolByType(ToolType.TransparentColor) }
    val layerTool = remember { ToolProvider.getToolByType(ToolType.Layer) }
    val laserPenTool = remember { ToolProvider.getToolByType(ToolType.LaserPen) }
    // 检查是否在自定义系统工具中
    val isUndoRedoEnabled = toolListsState.customSystemTools.contains(ToolType.Redo)
    // Page management is offered only on fixed-size canvases; infinite canvases get the bookmark
    // button instead.
    val isLoopingEnabled = !isInfiniteCanvas
    // Keyed on the primary tool type, so the lookup reruns only when the primary tool changes.
    val currentPrimaryTool = remember(toolConfig.primaryTool) { ToolProvider.getToolByType(toolConfig.primaryTool) }

    Column(
        modifier = modifier
            .padding(1.dp)
            .background(Color.Transparent)
            .padding(1.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        // Always visible, with an icon that follows the focus state. Turning focus on hides
        // everything in the block below, but an open dialog or sheet stays open because those are
        // composed outside this column.
        FunctionButton(
            icon = if (leftToolbarState.isFocused) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess,
            contentDescription = stringResource(R.string.cd_focus),
            onClick = {
                viewModel.toggleLeftToolbarFocus(context)
            },
            modifier = Modifier
                .size(38.dp)
                .alpha(0.6f)
        )

        if (!leftToolbarState.isFocused) {
            Spacer(modifier = Modifier.height(15.dp))
            // 撤销/重做区块
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // 撤销按钮
                FunctionButton(
                    icon = Icons.Rounded.Undo,
                    contentDescription = stringResource(R.string.cd_undo),
                    onClick = {
                        if (isCollaborationMode) {
                            // In collaboration mode undo is refused with a short toast, and the
                            // labelled return keeps the undo coroutine from being launched.
                            Toast.makeText(context, context.getString(R.string.collab_undo_redo_disabled), Toast.LENGTH_SHORT).show()
                            return@FunctionButton
                        }
                        scope.launch { canvasViewModel.undo() }
                    },
                    modifier = Modifier
                        .size(38.dp)
                        .alpha(if (canvasState.canUndo) 1.0f else 0.5f)
                )

                // 重做按钮（仅在启用时显示）
                if (isUndoRedoEnabled) {
                    // canRedo, like canUndo for the button above, only dims the button to half
                    // opacity; the click still calls redo even when nothing can be redone.
                    FunctionButton(
                        icon = Icons.Rounded.Redo,
                        contentDescription = stringResource(R.string.cd_redo),
                        onClick = {
                            if (isCollaborationMode) {
                                Toast.makeText(context, context.getString(R.string.collab_undo_redo_disabled), Toast.LENGTH_SHORT).show()
                                return@FunctionButton
                            }
                            scope.launch { canvasViewModel.redo() }
                        },
                        modifier = Modifier
                            .size(38.dp)
                            .alpha(if (canvasState.canRedo) 1.0f else 0.5f)
                    )
                }
                // 清除当前绘图层 - 快速点按清除当前页面，长按打开删除总开关设置
                FunctionButton(
                    icon = Icons.Outlined.Delete,
                    contentDescription = stringResource(R.string.cd_clear),
                    onClick = {
                        if (toolConfig.confirmBeforeDeleteDrawingLayer) {
                            // With confirmation on, the click only raises the dialog, and
                            // deleteDrawingLayer runs from its confirm button; with confirmation
                            // off, the layer is deleted at once.
                            showDeleteDrawingLayerDialog = true
                        } else {
                            deleteDrawingLayer(scope, canvasViewModel)
                        }
                    },
                    onLongClick = {
                        showDeleteDrawingLayerSheet = true
                    },
                    modifier = Modifier.size(38.dp)
                )

                // 清空整个画布按钮 - 仅在存在浮层时显示
                // 快速点按清空整个画布，长按打开清空整个画布总开关设置
                val canShowClearCanvasButton = hasOtherFloatingLayers
                // The button disappears once no text or image layer or editor remains, so a canvas
                // holding only strokes offers just the drawing-layer delete above.
                if (canShowClearCanvasButton) {
                    FunctionButton(
                        icon = Icons.Rounded.Refresh,
                        contentDescription = stringResource(R.string.cd_clear_all),
                        onClick = {
                            if (toolConfig.confirmBeforeClearCanvas) {
                                showClearCanvasDialog = true
                            } else {
                                // Same confirmation rule as the delete button, driven by
                                // confirmBeforeClearCanvas; this call also receives the tools view
                                // model.
                                clearEntireCanvas(scope, canvasViewModel, viewModel)
                            }
                        },
                        onLongClick = {
                            showClearCanvasSheet = true
                        },
                        modifier = Modifier.size(38.dp)
                    )
                }
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        if (true) {
                            Spacer(modifier = Modifier.height(25.dp))
                            // 页面管理 - 文档图标
                            if (isLoopingEnabled) {
                                FunctionButton(
                                    icon = Icons.Outlined.InsertDriveFile,
                                    contentDescription = stringResource(R.string.cd_pages),
                                    onClick = { showPagesDialog = true },
                                    cornerIcon = Icons.Filled.AddCircle,
                                    modifier = Modifier.size(38.dp)
                                )
                            }

                            // The bookmark button hands ShowBookmarks the state holder; the sheet
                            // itself is composed near the end of this function whenever
                            // showBookmarksDialog is true.
                            if (isInfiniteCanvas) {
                                FunctionButton(
                                    icon = Icons.Outlined.Place,
                                    contentDescription = stringResource(R.string.bookmark_management_title),
                                    onClick = ShowBookmarks(showBookmarksDialogState),
                                    modifier = Modifier.size(38.dp)
                                )
                            }

                            // 文件管理 - 文件夹图标
                            if (true) {
                                FunctionButton(
                                    icon = Icons.Outlined.Folder,
                                    contentDescription = stringResource(R.string.cd_files),
                                    onClick = {
                                        if (isCollaborationMode) {
                                            // In collaboration mode the caller decides what the
                                            // files button does, and the local files sheet is
                                            // never opened from here.
                                            onCollaborationRequested()
                                        } else {
                                            showFilesDialog = true
                                        }
                                    },
                                    cornerIcon = Icons.Filled.AddCircle,
                                    modifier = Modifier.size(38.dp)
                                )
                            }

                            Spacer(modifier = Modifier.height(25.dp))
                        }

                        // The primary tool gets its own icon unless it is the pen; a null lookup
                        // result shows nothing.
                        if (toolConfig.primaryTool != ToolType.Pen) {
                            currentPrimaryTool?.let {
                                ToolIconView(
                                    tool = it,
                                    onClick = { viewModel.selectTool(it) }
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(15.dp))

                        // 直线/曲线（交替显示）
                        if (toolConfig.dashEnabled) {
                            // This icon comes from the ToolType.Dash lookup and appears only while
                            // dashEnabled is set; tapping it selects the tool through the tools
                            // view model.
                            curveTool?.let {
                                ToolIconView(
                                    tool = it,
                                    onClick = { viewModel.selectTool(it) }
                                )
                            }
                        }
                        // 填充色（交替显示）
                        if (toolConfig.fillEnabled) {
                            fillTool?.let {
                                ToolIconView(
                                    tool = it,
                                    onClick = { viewModel.selectTool(it) }
                                )
                            }
                        }

                        // 透明度（交替显示）
                        if (toolConfig.transparency < 1.0f) {
                            // Shown whenever transparency is below full opacity: 0.6 shows the
                            // icon, 1.0 hides it.
                            transparentTool?.let {
                                ToolIconView(
                                    tool = it,
                                    onClick = { viewModel.selectTool(it) }
                                )
                            }
                        }

                        // 图层绘制（交替显示）
                        if (toolConfig.createAsLayer) {
                            layerTool?.let {
                                ToolIconView(
                                    tool = it,
                                    onClick = { viewModel.selectTool(it) }
                                )
                            }
                        }

                        // 激光笔（交替显示）
                        if (toolConfig.laserPen) {
                            laserPenTool?.let {
                                // Among these optional tools, only the laser pen routes its tap
                                // through ToggleLaserPenTool with both the canvas and tools view
                                // models instead of selectTool; a long press opens its settings
                                // sheet.
                                ToolIconView(
                                    tool = it,
                                    onClick = ToggleLaserPenTool(canvasViewModel, viewModel),
                                    onLongClick = {
                                        showLaserPenSettingsSheet = true
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

    }

    // 以抽屉卡片弹窗形式展示书签
    if (showBookmarksDialog) {
        // A swipe or scrim tap clears the flag through the delegated variable, while the dialog's
        // own dismiss and jump callbacks are given the state holder.
        ModalBottomSheet(
            onDismissRequest = { showBookmarksDialog = false },
            sheetState = bookmarksSheetState
        ) {
            // AddBookmark receives the current viewport scale and offset, and JumpToBookmark also
            // receives the recent-stroke anchors already filtered to finite coordinates.
            BookmarksDialog(
                onDismiss = BookmarksDismiss(showBookmarksDialogState),
                bookmarks = allBookmarks,
                onAddBookmark = AddBookmark(whiteboardViewModel, currentScale, currentOffset),
                onJumpToBookmark = JumpToBookmark(recentStrokeAnchors, onJumpToBookmark, showBookmarksDialogState),
                onDeleteBookmark = DeleteBookmark(whiteboardViewModel)
            )
        }
    }

    // 删除绘图层确认对话框
    if (showDeleteDrawingLayerDialog) {
        // The flag is cleared before deleteDrawingLayer runs, so the dialog closes on the same
        // click; cancel or an outside tap closes it without deleting.
        AlertDialog(
            onDismissRequest = { showDeleteDrawingLayerDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDrawingLayerDialog = false
                        deleteDrawingLayer(scope, canvasViewModel)
                    }
                ) {
                    Text(stringResource(R.string.dialog_delete_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDrawingLayerDialog = false }) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
            text = {
                Text(stringResource(R.string.dialog_delete_drawing_layer_confirm_message))
            }
        )
    }

    if (showDeleteDrawingLayerSheet) {
        ModalBottomSheet(
            onDismissRequest = { showDeleteDrawingLayerSheet = false },
            sheetState = deleteDrawingLayerSettingsSheetState
        ) {
            // The checkbox mirrors confirmBeforeDeleteDrawingLayer. onConfirm toggles the setting
            // on the tools view model rather than setting a value, so each confirm flips it once.
            ActionConfirmationSettingsDialog(
                titleRes = R.string.delete_drawing_layer_settings_title,
                descriptionRes = R.string.confirm_before_delete_drawing_layer_title,
                checked = toolConfig.confirmBeforeDeleteDrawingLayer,
                onDismiss = { showDeleteDrawingLayerSheet = false },
                onConfirm = { viewModel.toggleConfirmBeforeDeleteDrawingLayer(context) }
            )
        }
    }

    // 清空画布确认对话框
    if (showClearCanvasDialog) {
        // Mirrors the delete-layer dialog: the flag drops first, then clearEntireCanvas runs with
        // the canvas and tools view models.
        AlertDialog(
            onDismissRequest = { showClearCanvasDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearCanvasDialog = false
                        clearEntireCanvas(scope, canvasViewModel, viewModel)
                    }
                ) {
                    Text(stringResource(R.string.dialog_clear_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearCanvasDialog = false }) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
            text = {
                Text(stringResource(R.string.dialog_clear_canvas_confirm_message))
            }
        )
    }

    if (showClearCanvasSheet) {
        ModalBottomSheet(
            onDismissRequest = { showClearCanvasSheet = false },
            sheetState = clearCanvasSettingsSheetState
        ) {
            // Same toggle pattern as the delete-layer settings sheet, bound to
            // confirmBeforeClearCanvas.
            ActionConfirmationSettingsDialog(
                titleRes = R.string.clear_canvas_settings_title,
                descriptionRes = R.string.confirm_before_clear_canvas_title,
                checked = toolConfig.confirmBeforeClearCanvas,
                onDismiss = { showClearCanvasSheet = false },
                onConfirm = { viewModel.toggleConfirmBeforeClearCanvas(context) }
            )
        }
    }

    if (showLaserPenSettingsSheet) {
        ModalBottomSheet(
            onDismissRequest = { showLaserPenSettingsSheet = false },
            sheetState = laserPenSettingsSheetState
        ) {
            // The switch state comes from laserQuickDisappear, and changes go through
            // LaserQuickDisappearChange with the canvas view model, tools view model and context.
            LaserPenSettingsDialog(
                quickDisappear = toolConfig.laserQuickDisappear,
                onQuickDisappearChange = LaserQuickDisappearChange(canvasViewModel, viewModel, context),
                onDismiss = { showLaserPenSettingsSheet = false }
            )
        }
    }

    // 页面管理对话框 - ModalBottomSheet从底部弹出
    if (showPagesDialog) {
        ModalBottomSheet(
            onDismissRequest = { showPagesDialog = false },
            sheetState = pagesSheetState
        ) {
            // Page management receives the whiteboard, export, pro and tools view models, and it
            // is opened only from the pages button, which exists only on fixed canvases.
            PagesDialog(
                onDismiss = { showPagesDialog = false },
                viewModel = whiteboardViewModel,
                exportViewModel = exportViewModel,
                proViewModel = proViewModel,
                toolsViewModel = viewModel
            )
        }
    }

    // 文件管理对话框 - ModalBottomSheet从底部弹出
    if (showFilesDialog) {
        ModalBottomSheet(
            onDismissRequest = { showFilesDialog = false },
            sheetState = filesSheetState
        ) {
            // The files sheet needs only the whiteboard view model and a dismiss callback.
            FilesDialog(
                onDismiss = { showFilesDialog = false },
                whiteboardViewModel = whiteboardViewModel
            )
        }
    }
}

/**
 * Builds one system bookmark. Its id comes from the enum name, so FIRST_STROKE yields
 * "system_first_stroke" and the id stays the same on every rebuild. The offset is the current
 * viewport offset and the scale is fixed at 1. The world point comes from the sanitized anchor,
 * and createdAt takes the anchor's updatedAt, which is 0 for the fallback.
 */
private fun systemBookmark(
    currentOffset: Offset,
    worldSize: Size,
    type: BookmarkSystemType,
    title: String,
    anchor: InfiniteCanvasAnchor?
): CanvasBookmark {
    val safeAnchor = safeAnchor(worldSize, anchor)
    return CanvasBookmark(
        id = "system_${type.name.lowercase()}",
        name = title,
        offsetX = currentOffset.x,
        offsetY = currentOffset.y,
        scale = 1f,
        worldX = safeAnchor.worldX,
        worldY = safeAnchor.worldY,
        createdAt = safeAnchor.updatedAt,
        systemType = type
    )
}

// 锚点坐标无效时回退到画布中心
private fun safeAnchor(
    worldSize: Size,
    anchor: InfiniteCanvasAnchor?
): InfiniteCanvasAnchor {
    // The default point is half the world size: a 4000 by 3000 world gives (2000, 1500). An
    // infinite or NaN dimension falls back to 0 on that axis.
    val defaultX = (worldSize.width / 2f).takeIf { it.isFinite() && !it.isNaN() } ?: 0f
    val defaultY = (worldSize.height / 2f).takeIf { it.isFinite() && !it.isNaN() } ?: 0f
    // A null anchor, or one with any non-finite coordinate, is replaced. For example, worldX of
    // NaN in a 4000 by 3000 world returns an anchor at (2000, 1500) with timestamp 0.
    return anchor?.takeIf { it.worldX.isFinite() && !it.worldX.isNaN() && it.worldY.isFinite() && !it.worldY.isNaN() }
        ?: InfiniteCanvasAnchor(defaultX, defaultY, 0L)
}
