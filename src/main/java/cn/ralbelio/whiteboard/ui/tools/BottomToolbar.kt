/*
 * Builds the whiteboard's bottom toolbar and every sheet and dialog it opens. State comes from the
 * tools, whiteboard, canvas, export and pro view models. leftToolbarState.isFocused picks between
 * a compact focused row and the full toolbar content. Each sheet's visibility is a remembered
 * MutableState holder that is handed to the row content and to small action classes, so those
 * callers flip the same flags that gate the ModalBottomSheets at the end of BottomToolbar. Opening
 * export first forces a save, and export outcomes return through exportResult as toasts before
 * being reset. All export actions follow one path: find the PageItem, snapshot the text and image
 * overlays, add an infinite-canvas config when it applies, then call exportWhiteboard.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode
import cn.ralbelio.whiteboard.ui.dialogs.ActionConfirmationSettingsDialog
import cn.ralbelio.whiteboard.ui.dialogs.ColorPickerDialog
import cn.ralbelio.whiteboard.ui.dialogs.EraserSettingsDialog
import cn.ralbelio.whiteboard.ui.dialogs.ExportDialog
import cn.ralbelio.whiteboard.ui.dialogs.MoreOption
import cn.ralbelio.whiteboard.ui.dialogs.MoreOptionsDialog
import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.dialogs.StrokeWidthPickerDialog
import cn.ralbelio.whiteboard.ui.dialogs.ToolListsDialog
import cn.ralbelio.whiteboard.ui.export.ExportDestination
import cn.ralbelio.whiteboard.ui.export.ExportFormat
import cn.ralbelio.whiteboard.ui.export.ExportProgressIndicator
import cn.ralbelio.whiteboard.ui.export.ExportViewModel
import cn.ralbelio.whiteboard.ui.export.InfiniteExportConfig
import cn.ralbelio.whiteboard.ui.export.SavingProgressIndicator
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.texteditor.TextEditorState
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import cn.ralbelio.whiteboard.util.DisplayUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import androidx.compose.runtime.MutableState

/**
 * 底部工具栏
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomToolbar(
    toolsViewModel: ToolsViewModel,
    whiteboardViewModel: WhiteboardViewModel,
    backgroundViewModel: BackgroundViewModel,
    canvasViewModel: CanvasViewModel,
    exportViewModel: ExportViewModel,
    modifier: Modifier = Modifier,
    context: Context,
    currentScale: Float = 1f,
    currentOffset: Offset = Offset.Zero,
    viewportSize: Size = Size.Zero,
    imageSelectionCallback: ImageSelectionCallback,
    onOptionSelected: (MoreOption) -> Unit,
    onPinColorPalette: () -> Unit = {},

    // 是否为协作模式
    isCollaborationMode: Boolean = false,
    onCollaborationRequested: () -> Unit = {},
    proViewModel: ProViewModel = hiltViewModel()
) {
    // Collected as Compose state so that toggling focus recomposes the toolbar and switches
    // between the focused row and the full content below.
    val leftToolbarState by toolsViewModel.leftToolbarState.collectAsState()

    // 聚焦模式：底部仅显示当前激活工具为预览
    val isFocused = leftToolbarState.isFocused

    // Read through .value during composition and then captured by value into the export and
    // more-options action objects built below, so each action works with the page list from the
    // composition that created it.
    val pages = whiteboardViewModel.pages.value

    // May be null; in that case the three current-page export actions return without exporting
    // anything.
    val currentPage = whiteboardViewModel.currentPage.value

    // A null document, null metadata or a false flag all count as a paged canvas, so the
    // infinite-canvas config is only built when the document explicitly says so.
    val currentDocument by whiteboardViewModel.currentDocument.collectAsState()
    val isInfiniteCanvas = currentDocument?.metadata?.isInfiniteCanvas == true

    // 导出状态
    val isExporting by exportViewModel.isExporting.collectAsState()
    // Combined with isPreparingExport to decide whether the export sheet overlays the saving
    // indicator.
    val isSaving by canvasViewModel.isSaving.collectAsState()
    // Keys the LaunchedEffect below, so each new value the view model publishes is handled once.
    val exportResult by exportViewModel.exportResult.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }


    // The State object itself is kept as well as its delegated value: the holder is passed to the
    // row content composables, while the delegated value feeds the color picker's initial color
    // here.
    val bottomToolbarStateState = toolsViewModel.bottomToolbarState.collectAsState()
    val bottomToolbarState by bottomToolbarStateState

    // Same split as above: the holder goes to the row content and ToolSelectionHandler, and the
    // plain value supplies the current tool and the eraser and delete-layer settings.
    val toolConfigState = toolsViewModel.toolConfig.collectAsState()
    val toolConfig by toolConfigState

    // Supplies the tool lists for the all-tools, background and tactical-board sheets, and decides
    // whether redo is shown.
    val toolListsState by toolsViewModel.toolListsState.collectAsState()

    // 自定义系统工具中包含重做时显示重做按钮
    val showRedo = toolListsState.customSystemTools.contains(ToolType.Redo)

    // BottomSheet状态
    val showColorPickerState = remember { mutableStateOf(false) }
    // Each flag is remembered as a separate MutableState so the same holder can be passed to
    // children and action classes; writes from either side recompose this function and open or
    // close the matching sheet.
    var showColorPicker by showColorPickerState
    val showStrokeWidthPickerState = remember { mutableStateOf(false) }
    var showStrokeWidthPicker by showStrokeWidthPickerState
    val showMoreOptionsState = remember { mutableStateOf(false) }
    var showMoreOptions by showMoreOptionsState
    val showAllToolsState = remember { mutableStateOf(false) }
    var showAllTools by showAllToolsState
    // Starts at -1, meaning no quick color slot was long-pressed. The color picker reads it with
    // getOrNull: -1 or any index past the end of quickColors yields null and falls back to the
    // current color, while for example index 2 with five quick colors opens on quickColors[2].
    val longPressColorIndexState = remember { mutableStateOf(-1) }
    val longPressColorIndex by longPressColorIndexState
    // Written by the row content when a stroke-width slot is long-pressed and consumed by
    // StrokeWidthSelectAction; this function never reads the value itself.
    val longPressStrokeWidthIndexState = remember { mutableStateOf(-1) }

    // Opened by the full toolbar content and closed by the background sheet's dismiss, its
    // selection handler or its footer panel, all of which receive this holder.
    val showBGToolsState = remember { mutableStateOf(false) }
    var showBGTools by showBGToolsState

    // Besides the sheet's own dismiss, ExportAllPagesPdfShare and CollaborationRequestAction clear
    // this holder directly.
    val showExportState = remember { mutableStateOf(false) }
    var showExport by showExportState
    // 打开导出时先保存当前状态
    var isPreparingExport by remember { mutableStateOf(false) }
    // The effect restarts on every change of showExport but only acts when it becomes true.
    // isPreparingExport brackets the save, so the saving indicator inside the export sheet is
    // shown while forceSaveCurrentState runs.
    LaunchedEffect(showExport) {
        if (showExport) {
            isPreparingExport = true
            canvasViewModel.forceSaveCurrentState(context)
            isPreparingExport = false
        }
    }


    // Not opened from this function; the holder is handed to BackgroundSelectionHandler and
    // TacticalToolHandler.
    val showTacticalboardState = remember { mutableStateOf(false) }
    var showTacticalboard by showTacticalboardState




    // 删除画布图层 - 确认对话框状态
    val showDeleteDrawingLayerConfirmState = remember { mutableStateOf(false) }
    // Set by the focused row content, which receives this holder, and cleared by Cancel, by
    // dismissal or by DeleteLayerConfirmed.
    var showDeleteDrawingLayerConfirm by showDeleteDrawingLayerConfirmState
    // 删除画布图层 - 设置项弹窗状态
    val showDeleteDrawingLayerSettingsState = remember { mutableStateOf(false) }
    // Also set from the focused row content; it gates the sheet holding the confirm-before-delete
    // toggle.
    var showDeleteDrawingLayerSettings by showDeleteDrawingLayerSettingsState

    // Each sheet gets its own remembered state. skipPartiallyExpanded = true makes every sheet
    // open fully expanded instead of stopping at a half-height position.
    val sheetStateColorPicker = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val sheetStateStrokeWidth = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val sheetStateBgTools = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val sheetStateExport = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)


    val sheetStateAllTools = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val sheetStateMoreOptions = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // 橡皮擦设置状态
    val showEraserSettings by toolsViewModel.showEraserSettings.collectAsState()
    // Visibility of this sheet comes from showEraserSettings in ToolsViewModel instead of a local
    // flag, so both dismiss paths call hideEraserSettings rather than writing state here.
    val sheetStateEraserSettings = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // 删除画布图层设置状态
    val sheetStateDeleteLayerSettings = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // 战术盘
    val sheetStateTacticalBoard = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Scoped to this composition; it is passed to the focused row, the background and tactical
    // handlers and the delete confirmation, so work launched there is cancelled when the toolbar
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Success records the export for the pro statistics, picks a message by format, toasts it
    // unless the destination is SHARE, and then resets. Error toasts the formatted failure message
    // and also resets. After a reset the key changes again and the effect lands in the else
    // branch, which does nothing.
    LaunchedEffect(exportResult) {
        when (val result = exportResult) {
            is ExportViewModel.ExportResult.Success -> {
                val uris = result.uris
                val format = result.exportFormat
                // Only the destination decides whether the success toast appears; the format only
                // chooses which string is used.
                val destination = result.destination

                // 记录导出成功后的B计划次数统计
                proViewModel.recordSuccessfulExportForBPlan()

                // 根据导出格式显示不同的消息
                val message = when (format) {
                    // This when has no else branch, so it compiles only while PNG and PDF cover
                    // every ExportFormat; adding a format means adding a message here.
                    ExportFormat.PNG -> {
                        // 导出PNG保存到图库
                        context.getString(R.string.export_success_gallery)
                    }

                    ExportFormat.PDF -> {
                        // 导出PDF保存到文件夹

                        context.getString(R.string.export_success_folder)
                    }
                }
                // 分享时不弹出提示
                if (destination != ExportDestination.SHARE) {
                    // Gallery and documents exports show a toast; share exports end silently.
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
                // Resetting after handling keeps a recomposition from showing the same success
                // again.
                exportViewModel.resetExportResult()
            }


            is ExportViewModel.ExportResult.Error -> {
                // 显示错误信息
                Toast.makeText(
                    context,context.getString(R.string.export_failed, result.message),
                    Toast.LENGTH_SHORT
                ).show()
                // 重置导出结果
                exportViewModel.resetExportResult()
            }

            else -> {
                // 初始状态，不显示任何消息
            }
        }
    }

    // 底栏
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(2.dp)
            .background(Color.Transparent)
    ) {
        // Layout sizes are derived from the width the parent actually allows, not from the screen
        // size.
        val maxWidthDp = maxWidth
        // Below 360dp every button size shrinks by 2dp. For example, at 340dp the side slot goes
        // from 24dp to 22dp, the function buttons from 38dp to 36dp, the pen and eraser from 42dp
        // to 40dp, and the pen silhouettes from 22/26/30dp to 20/24/28dp.
        val isCompact = maxWidthDp < 360.dp

        val sideButtonSize = (24.dp - (if (isCompact) 2.dp else 0.dp))
        val centerIconButtonSize = (38.dp - (if (isCompact) 2.dp else 0.dp))
        val centerPenEraserButtonSize = (42.dp - (if (isCompact) 2.dp else 0.dp))
        val penSilhouetteHeights = listOf(
            (22.dp - (if (isCompact) 2.dp else 0.dp)),
            (26.dp - (if (isCompact) 2.dp else 0.dp)),
            (30.dp - (if (isCompact) 2.dp else 0.dp))
        )
        // Spacing between pen icons drops from 1dp to 0dp on compact widths.
        val PenSpace = if (isCompact) 0.dp else 1.dp
        // Only at 720dp or wider is the focused row centred; narrower bars start-align so the
        // buttons fill from the left.
        val centerHorizontalArrangement = if (maxWidthDp >= 720.dp) Arrangement.Center else Arrangement.Start


        // Both branches wrap their content in a transparent Surface; only the content composable
        // and its inputs differ.
        if (isFocused) {
            // 聚焦模式
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Transparent),
                color = Color.Transparent  // 添加透明背景
            ) {

                // Gets the MutableState holders rather than values, so taps in the row open the
                // color, stroke width, all-tools and delete-layer sheets declared below by writing
                // the same flags.
                BottomToolbarRowContent(
                    focusHorizontalArrangement = centerHorizontalArrangement,
                    penButtonSize = centerPenEraserButtonSize,
                    canvasViewModel = canvasViewModel,
                    shrinkBy = if (isCompact) 2.dp else 0.dp,
                    showRedo = showRedo,
                    toolsViewModel = toolsViewModel,
                    strokeSlotSize = sideButtonSize,
                    strokeIconSizes = penSilhouetteHeights,
                    functionButtonSize = centerIconButtonSize,
                    isCollaborationMode = isCollaborationMode,
                    context = context,
                    coroutineScope = coroutineScope,
                    toolConfig = toolConfigState,
                    showDeleteDrawingLayerConfirm = showDeleteDrawingLayerConfirmState,
                    showDeleteDrawingLayerSettings = showDeleteDrawingLayerSettingsState,
                    showAllTools = showAllToolsState,
                    bottomToolbarState = bottomToolbarStateState,
                    proViewModel = proViewModel,
                    longPressColorIndex = longPressColorIndexState,
                    showColorPicker = showColorPickerState,
                    longPressStrokeWidthIndex = longPressStrokeWidthIndexState,
                    showStrokeWidthPicker = showStrokeWidthPickerState,
                    strokeIconOffset = PenSpace
                )
            }
        } else {
            // 非聚焦模式
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Transparent),
                color = Color.Transparent  // 添加透明背景
            ) {
                // BottomToolbarContent(...) returns something callable, and the trailing ()
                // invokes it within this composition. isFocused is always false on this branch.
                BottomToolbarContent(
                    isFocused = isFocused,
                    strokeSlotSize = sideButtonSize,
                    bottomToolbarState = bottomToolbarStateState,
                    toolsViewModel = toolsViewModel,
                    context = context,
                    canvasViewModel = canvasViewModel,
                    proViewModel = proViewModel,
                    longPressColorIndex = longPressColorIndexState,
                    showColorPicker = showColorPickerState,
                    toolConfig = toolConfigState,
                    functionButtonSize = centerIconButtonSize,
                    longPressStrokeWidthIndex = longPressStrokeWidthIndexState,
                    showStrokeWidthPicker = showStrokeWidthPickerState,
                    strokeIconSizes = penSilhouetteHeights,
                    strokeIconOffset = PenSpace,
                    penButtonSize = centerPenEraserButtonSize,
                    showBGTools = showBGToolsState,
                    showExport = showExportState,
                    showMoreOptions = showMoreOptionsState
                )()
            }
        }
    }

    //颜色设置：全屏可点空白关闭（scrim）
    if (showColorPicker) {
        // Tapping the scrim outside the sheet calls onDismissRequest, which only clears the flag;
        // the long-pressed index is left to the color actions.
        ModalBottomSheet(
            onDismissRequest = { showColorPicker = false },
            sheetState = sheetStateColorPicker
        ) {
            // The immediately invoked lambda resolves the starting color from the long-pressed
            // quick slot, or from the current tool color when no slot matches.
            ColorPickerDialog(
                initialCustomColor = {
                    val idx = longPressColorIndex
                    val pinned = bottomToolbarState.quickColors.getOrNull(idx) ?: toolsViewModel.getCurrentColor()
                    pinned
                }(),
                onColorSelected = ColorPickAction(toolsViewModel, context, canvasViewModel, proViewModel, longPressColorIndexState, showColorPickerState),
                onCustomColorPreview = ColorPreviewAction(toolsViewModel, canvasViewModel, longPressColorIndexState),
                onCustomColorCommit = ColorSelectAction(toolsViewModel, context, canvasViewModel, proViewModel, longPressColorIndexState),
                onDismiss = { showColorPicker = false },
                onPinColorPalette = onPinColorPalette
            )
        }
    }

    // 线宽设置：全屏可点空白关闭（scrim）
    if (showStrokeWidthPicker) {
        // Like the color sheet, outside taps just clear the flag.
        ModalBottomSheet(
            onDismissRequest = { showStrokeWidthPicker = false },
            sheetState = sheetStateStrokeWidth
        ) {
            // Starts from the active tool's width and color each time the sheet opens, so a
            // cancelled choice leaves nothing behind.
            StrokeWidthPickerDialog(
                initialWidth = toolsViewModel.getCurrentWidth(),
                initialColor = toolsViewModel.getCurrentColor(),
                onWidthSelected = StrokeWidthSelectAction(toolsViewModel, context, canvasViewModel, proViewModel, longPressStrokeWidthIndexState, showStrokeWidthPickerState),
                onDismiss = { showStrokeWidthPicker = false }
            )
        }
    }

    // 工具（全展示）
    if (showAllTools) {
        // Lists every tool in a grid and marks the current primary tool.
        ModalBottomSheet(
            onDismissRequest = { showAllTools = false },  // 点击空白地区时自动关闭
            sheetState = sheetStateAllTools
        ) {
            // ToolSelectionHandler receives the toolConfig holder and the sheet flag, so it can
            // read the latest config when a tool is tapped and close this sheet itself.
            ToolListsDialog(
                proViewModel = proViewModel,
                title = stringResource(R.string.open_all_tools),
                tools = toolListsState.allTools,
                currentTool = toolConfig.primaryTool,
                onToolSelected = ToolSelectionHandler(proViewModel, onOptionSelected, currentPage, toolsViewModel, context, imageSelectionCallback, toolConfigState, showAllToolsState),
                onDismiss = { showAllTools = false },
                initialDisplayMode = ToolDisplayMode.GRID
            )
        }
    }


    // 背景工具（网格显示）
    if (showBGTools) {
        // Background tools sheet; its footer adds a separate background panel below the tool grid.
        ModalBottomSheet(
            onDismissRequest = { showBGTools = false },
            sheetState = sheetStateBgTools
        ) {
            // The selection handler receives both the tactical-board and the background flags
            // along with the coroutine scope. The footer content is built and invoked with the
            // same background flag.
            ToolListsDialog(
                proViewModel = proViewModel,
                title = context.getString(R.string.set_background),
                tools = toolListsState.all_BG_Tools,
                currentTool = toolConfig.primaryTool,
                onToolSelected = BackgroundSelectionHandler(proViewModel, onOptionSelected, toolsViewModel, context, whiteboardViewModel, backgroundViewModel, imageSelectionCallback, coroutineScope, showTacticalboardState, showBGToolsState),
                onDismiss = { showBGTools = false },
                initialDisplayMode = ToolDisplayMode.GRID,
                footerContent = { Box(Modifier) { BackgroundPanelContent(backgroundViewModel, whiteboardViewModel, showBGToolsState, imageSelectionCallback)() } }
            )
        }
    }

    // 战术盘
    if (showTacticalboard) {
        // Tactical-board tools appear as a list rather than a grid.
        ModalBottomSheet(
            onDismissRequest = { showTacticalboard = false },
            sheetState = sheetStateTacticalBoard
        ) {
            // Receives only the tactical-board flag, so closing after a selection is limited to
            // this sheet.
            ToolListsDialog(
                proViewModel = proViewModel,
                title = context.getString(R.string.tactical_board),
                tools = toolListsState.all_BG_Tacticalboard,
                currentTool = toolConfig.primaryTool,
                onToolSelected = TacticalToolHandler(toolsViewModel, context, whiteboardViewModel, backgroundViewModel, imageSelectionCallback, coroutineScope, showTacticalboardState),
                onDismiss = { showTacticalboard = false },
                initialDisplayMode = ToolDisplayMode.LIST
            )
        }
    }

    //导出 bottomSheet
    if (showExport) ModalBottomSheet(
        onDismissRequest = { showExport = false },  // 点击空白地区时自动关闭
        sheetState = sheetStateExport
    ) {

            // Width and height come from DisplayUtils fractions of the current context; 0.7f is
            // passed to the height helper. Box stacks later children on top, so the progress
            // indicators below cover the dialog while they show.
            Box(
                modifier = Modifier
                    .fillMaxWidth(DisplayUtils.widthFraction(LocalContext.current))
                    .fillMaxHeight(DisplayUtils.heightFraction(LocalContext.current, 0.7f))
                    .background(Color.Transparent),
                contentAlignment = Alignment.TopCenter
            ) {
                // 导出功能对话框
                ExportDialog(
                    onDismiss = { showExport = false },
                    onExportCurrentPageAsImage = ExportCurrentPagePng(currentPage, pages, exportViewModel, proViewModel, context, toolsViewModel, isInfiniteCanvas, currentDocument, currentScale, viewportSize, currentOffset),
                    onExportCurrentPageAsPdf = ExportCurrentPagePdfShare(currentPage, pages, exportViewModel, proViewModel, context, toolsViewModel, isInfiniteCanvas, currentDocument, currentScale, viewportSize, currentOffset),
                    onShareCurrentPageAsImage = ExportCurrentPagePngShare(currentPage, pages, exportViewModel, proViewModel, context, toolsViewModel, isInfiniteCanvas, currentDocument, currentScale, viewportSize, currentOffset),
                    // 页面组导出功能
                    onExportAllPagesAsImages = ExportAllPagesPng(pages, exportViewModel, proViewModel, context, currentPage, toolsViewModel, isInfiniteCanvas, currentDocument, currentScale, viewportSize, currentOffset),
                    onExportAllPagesAsPdf = ExportAllPagesPdf(pages, exportViewModel, proViewModel, context, currentPage, toolsViewModel, isInfiniteCanvas, currentDocument, currentScale, viewportSize, currentOffset),
                    onShareAllPagesAsPdf = ExportAllPagesPdfShare(pages, exportViewModel, proViewModel, context, currentPage, toolsViewModel, isInfiniteCanvas, currentDocument, currentScale, viewportSize, currentOffset, showExportState),
                    onCloudCollaborate = remember(onCollaborationRequested) { CollaborationRequestAction(onCollaborationRequested, showExportState) },
                    showEntireFileExportSection = !isInfiniteCanvas
                )

                // 保存/导出进度提示
                if (isSaving || isPreparingExport) {
                    // Shown during a view-model save or during the forced save started when the
                    // sheet opened.
                    SavingProgressIndicator()
                }
                // Independent of the saving check, so both indicators can be drawn at once.
                if (isExporting) {
                    ExportProgressIndicator()
                }


            }

    }

    // 橡皮擦设置弹窗
    if (showEraserSettings) {
        // The settings dialog edits the current toolConfig, and its confirm action is a remembered
        // toggle for erase auto-return.
        ModalBottomSheet(
            onDismissRequest = { toolsViewModel.hideEraserSettings() },
            sheetState = sheetStateEraserSettings
        ) {
            // 橡皮擦设置弹窗
            EraserSettingsDialog(
                onDismissRequest = { toolsViewModel.hideEraserSettings() },
                toolConfig = toolConfig,
                onConfirm = rememberToggleEraseAutoReturnAction(toolsViewModel, context)
            )
        }
    }

    // 删除画布图层确认弹窗
    if (showDeleteDrawingLayerConfirm) {
        // A confirm-before-delete prompt. Only the confirm button runs DeleteLayerConfirmed;
        // outside taps and Cancel just clear the flag.
        AlertDialog(
            onDismissRequest = { showDeleteDrawingLayerConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = DeleteLayerConfirmed(showDeleteDrawingLayerConfirmState, coroutineScope, canvasViewModel)
                ) {
                    Text(stringResource(R.string.dialog_delete_confirm))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteDrawingLayerConfirm = false }
                ) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
            text = { Text(stringResource(R.string.dialog_delete_drawing_layer_confirm_message)) }
        )
    }

    // 删除画布图层设置弹窗
    if (showDeleteDrawingLayerSettings) {
        // Shows the confirm-before-delete toggle with its current value taken from toolConfig.
        ModalBottomSheet(
            onDismissRequest = { showDeleteDrawingLayerSettings = false },
            sheetState = sheetStateDeleteLayerSettings
        ) {
            // ToggleConfirmBeforeDeleteDrawingLayer receives only the view model and context, so
            // the dialog's own onDismiss is what closes the sheet.
            ActionConfirmationSettingsDialog(
                titleRes = R.string.delete_drawing_layer_settings_title,
                descriptionRes = R.string.confirm_before_delete_drawing_layer_title,
                checked = toolConfig.confirmBeforeDeleteDrawingLayer,
                onDismiss = { showDeleteDrawingLayerSettings = false },
                onConfirm = ToggleConfirmBeforeDeleteDrawingLayer(toolsViewModel, context)
            )
        }
    }

    // 更多选项
    if (showMoreOptions) {
        // More-options sheet; pro status is passed to the dialog as the model.
        ModalBottomSheet(
            onDismissRequest = { showMoreOptions = false },
            sheetState = sheetStateMoreOptions
        ) {
            // The remembered action receives the export inputs and the sheet flag, so an option
            // chosen here can export or close the sheet without going back through this function.
            MoreOptionsDialog(
                onDismiss = { showMoreOptions = false },
                onOptionSelected = rememberMoreOptionSelectedAction(onOptionSelected, currentPage, onCollaborationRequested, proViewModel, context, pages, exportViewModel, toolsViewModel, isInfiniteCanvas, currentDocument, currentScale, viewportSize, currentOffset, showMoreOptionsState),
                model = proViewModel
            )
        }
    }
}
/**
 * Returns a new list: the movable text boxes first, then the editor still open, if any, so text
 * being typed is exported as well. toMutableList copies, so the add never changes the view model's
 * list.
 */
internal fun snapshotTextOverlays(toolsViewModel: ToolsViewModel): List<TextEditorState> {
    val list = toolsViewModel.movableTextStates.value.toMutableList()
    val active = toolsViewModel.activeTextEditorState.value
    if (active != null) list.add(active)
    return list
}

/**
 * Delegates to the view model so every export action takes image overlays the same way as text
 * overlays.
 */
internal fun snapshotImageOverlays(toolsViewModel: ToolsViewModel): List<ImageEditorState> {
    return toolsViewModel.snapshotExportImageOverlays()
}

/**
 * Builds the viewport description used to export an infinite canvas, or null when the paged
 * renderer should be used.
 */
internal fun infiniteExportConfigFor(
    isInfiniteCanvas: Boolean,
    currentDocument: WhiteboardDocument?,
    exportScale: Float,
    viewportSize: Size,
    canvasOffset: Offset,
    pageBackUp: PageItem
): InfiniteExportConfig? {
    // A paged document or a missing document id both yield null, and exports then proceed without
    // a viewport.
    if (!isInfiniteCanvas) return null
    val documentId = currentDocument?.id ?: return null
    // The scale is clamped so a zero or negative zoom cannot reach the exporter; for example 0f
    // becomes 0.01f, while 1.5f is left unchanged.
    val safeScale = exportScale.coerceAtLeast(0.01f)
    // 视口尺寸无效时退回页面尺寸
    val effectiveViewport =
        if (viewportSize.width > 1f && viewportSize.height > 1f) viewportSize
        else Size(pageBackUp.width, pageBackUp.height)
    // canvasWorldSize always comes from the page. For example, a 1x800 or zero viewport fails the
    // check above and a 1920x1080 page is used for both sizes, while an 1080x2000 viewport is kept
    // as given.
    return InfiniteExportConfig(
        documentId = documentId,
        viewportScale = safeScale,
        viewportOffset = canvasOffset,
        viewportSize = effectiveViewport,
        canvasWorldSize = Size(pageBackUp.width, pageBackUp.height)
    )
}

/**
 * A pen slot that reacts to tap and long press through detectTapGestures and is tinted with the
 * pen's color.
 */
@Composable
fun PenButton(
    color: Color,
    isSelected: Boolean,
    isLastPen: Boolean = false,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier
) {

    Box(
        modifier = modifier
            .pointerInput(Unit) {
                detectTapGestures(
                    onLongPress = { onLongClick() },
                    onTap = { onClick() }
                )
            },
        contentAlignment = Alignment.Center
    ) {

        // Two drawables distinguish selected and unselected pens; both take the color tint, so one
        // asset serves every color.
        val pencil = if (isSelected) R.drawable.bi_jian else R.drawable.bi_gai
        // Fills 95% of the box at a fixed width-to-height ratio, so the silhouette height set by
        // the caller controls the width.
        Image(
            painter = painterResource(id = pencil),
            contentDescription = stringResource(if (isLastPen) R.string.more_colors else R.string.pen),
            modifier = Modifier
                .fillMaxSize(0.95f)
                .aspectRatio(0.505618f),
            colorFilter = ColorFilter.tint(color)
        )

        // The last pen also works as the entry to more colors: it shows an ellipsis and switches
        // its content description.
        if (isLastPen) {
            // 绘制"..."
            Text(
                text = "...",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 2.dp)
            )

        }
    }
}


/**
 * Uses combinedClickable rather than pointerInput, so the eraser gets the standard click semantics
 * and ripple. Long press defaults to a no-op.
 */
@Composable
fun EraserButton(
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {

    Box(
        modifier = modifier.combinedClickable(
            onLongClick = onLongClick,
            onClick = onClick
        ),
        contentAlignment = Alignment.Center
    ) {

        // No tint is applied; selection is shown only by switching the drawable.
        val eraser = if (isSelected) R.drawable.bi_xiangpicha_xuan else R.drawable.bi_xiangpicha_gai
        Image(
            painter = painterResource(id = eraser),
            contentDescription = stringResource(R.string.eraser),
            modifier = Modifier.fillMaxSize(0.95f).aspectRatio(0.505618f)
        )
    }
}

/**
 * Exports the current page as PNG to the gallery.
 */
private class ExportCurrentPagePng(
    private val currentPage: WhiteboardPage?,
    private val pages: List<PageItem>,
    private val exportViewModel: ExportViewModel,
    private val proViewModel: ProViewModel,
    private val context: Context,
    private val toolsViewModel: ToolsViewModel,
    private val isInfiniteCanvas: Boolean,
    private val currentDocument: WhiteboardDocument?,
    private val currentScale: Float,
    private val viewportSize: Size,
    private val currentOffset: Offset
) : () -> Unit {
    /**
     * Returns silently when there is no current page or when the page list has no PageItem with
     * its id. Size is the page's own width and height cut to Int, so a 1080.7 x 1920.4 page
     * exports as 1080 x 1920.
     */
    override fun invoke() {
        val currentPageData = currentPage ?: return
        val currentPageBrush = pages.firstOrNull { it.id == currentPageData.id }
        if (currentPageBrush != null) {
            val pageList = listOf(currentPageBrush)
            val dimensions = Pair(currentPageBrush.width.toInt(), currentPageBrush.height.toInt())
            // Export current page only
            val textOverlays = snapshotTextOverlays(toolsViewModel)
            val imageOverlays = snapshotImageOverlays(toolsViewModel)
            exportViewModel.exportWhiteboard(
                isProUser = proViewModel.isProUser.value,
                pageSize = dimensions,
                pages = pageList,
                format = ExportFormat.PNG,
                destination = ExportDestination.GALLERY,
                context = context,
                textOverlays = textOverlays,
                imageOverlays = imageOverlays,
                overlayPageId = currentPageBrush.id,
                infiniteExportConfig = infiniteExportConfigFor(
                    isInfiniteCanvas = isInfiniteCanvas,
                    currentDocument = currentDocument,
                    exportScale = currentScale,
                    viewportSize = viewportSize,
                    canvasOffset = currentOffset,
                    pageBackUp = currentPageBrush
                )
            )
        }
    }
}

/**
 * Exports the current page as PDF and shares it.
 */
private class ExportCurrentPagePdfShare(
    private val currentPage: WhiteboardPage?,
    private val pages: List<PageItem>,
    private val exportViewModel: ExportViewModel,
    private val proViewModel: ProViewModel,
    private val context: Context,
    private val toolsViewModel: ToolsViewModel,
    private val isInfiniteCanvas: Boolean,
    private val currentDocument: WhiteboardDocument?,
    private val currentScale: Float,
    private val viewportSize: Size,
    private val currentOffset: Offset
) : () -> Unit {
    /**
     * Same steps as the gallery PNG export; only the format (PDF) and destination (SHARE) differ,
     * so the result effect shows no toast.
     */
    override fun invoke() {
        val currentPageData = currentPage ?: return
        val currentPageBrush = pages.firstOrNull { it.id == currentPageData.id }
        if (currentPageBrush != null) {
            val pageList = listOf(currentPageBrush)
            val dimensions = Pair(currentPageBrush.width.toInt(), currentPageBrush.height.toInt())
            // Export current page only
            val textOverlays = snapshotTextOverlays(toolsViewModel)
            val imageOverlays = snapshotImageOverlays(toolsViewModel)
            exportViewModel.exportWhiteboard(
                isProUser = proViewModel.isProUser.value,
                pageSize = dimensions,
                pages = pageList,
                format = ExportFormat.PDF,
                destination = ExportDestination.SHARE,
                context = context,
                textOverlays = textOverlays,
                imageOverlays = imageOverlays,
                overlayPageId = currentPageBrush.id,
                infiniteExportConfig = infiniteExportConfigFor(
                    isInfiniteCanvas = isInfiniteCanvas,
                    currentDocument = currentDocument,
                    exportScale = currentScale,
                    viewportSize = viewportSize,
                    canvasOffset = currentOffset,
                    pageBackUp = currentPageBrush
                )
            )
        }
    }
}

/**
 * Exports the current page as PNG and shares it.
 */
private class ExportCurrentPagePngShare(
    private val currentPage: WhiteboardPage?,
    private val pages: List<PageItem>,
    private val exportViewModel: ExportViewModel,
    private val proViewModel: ProViewModel,
    private val context: Context,
    private val toolsViewModel: ToolsViewModel,
    private val isInfiniteCanvas: Boolean,
    private val currentDocument: WhiteboardDocument?,
    private val currentScale: Float,
    private val viewportSize: Size,
    private val currentOffset: Offset
) : () -> Unit {
    /**
     * Shares a PNG of the current page. The overlay snapshot is taken at tap time, so later edits
     * to text or images are not included.
     */
    override fun invoke() {
        val currentPageData = currentPage ?: return
        val currentPageBrush = pages.firstOrNull { it.id == currentPageData.id }
        if (currentPageBrush != null) {
            val pageList = listOf(currentPageBrush)
            val dimensions = Pair(currentPageBrush.width.toInt(), currentPageBrush.height.toInt())
            // Export current page only
            val textOverlays = snapshotTextOverlays(toolsViewModel)
            val imageOverlays = snapshotImageOverlays(toolsViewModel)
            exportViewModel.exportWhiteboard(
                isProUser = proViewModel.isProUser.value,
                pageSize = dimensions,
                pages = pageList,
                format = ExportFormat.PNG,
                destination = ExportDestination.SHARE,
                context = context,
                textOverlays = textOverlays,
                imageOverlays = imageOverlays,
                overlayPageId = currentPageBrush.id,
                infiniteExportConfig = infiniteExportConfigFor(
                    isInfiniteCanvas = isInfiniteCanvas,
                    currentDocument = currentDocument,
                    exportScale = currentScale,
                    viewportSize = viewportSize,
                    canvasOffset = currentOffset,
                    pageBackUp = currentPageBrush
                )
            )
        }
    }
}

/**
 * Exports all pages as PNG to the gallery.
 */
private class ExportAllPagesPng(
    private val pages: List<PageItem>,
    private val exportViewModel: ExportViewModel,
    private val proViewModel: ProViewModel,
    private val context: Context,
    private val currentPage: WhiteboardPage?,
    private val toolsViewModel: ToolsViewModel,
    private val isInfiniteCanvas: Boolean,
    private val currentDocument: WhiteboardDocument?,
    private val currentScale: Float,
    private val viewportSize: Size,
    private val currentOffset: Offset
) : () -> Unit {
    /**
     * Does nothing when there are no pages. All pages use the first page's size, and overlays are
     * attached to the current page id, which is null when no page is current. The infinite config
     * is built from the first page.
     */
    override fun invoke() {
        if (pages.isNotEmpty()) {
            val dimensions = Pair(pages[0].width.toInt(), pages[0].height.toInt())
            val textOverlays = snapshotTextOverlays(toolsViewModel)
            val imageOverlays = snapshotImageOverlays(toolsViewModel)
            exportViewModel.exportWhiteboard(
                isProUser = proViewModel.isProUser.value,
                pageSize = dimensions,
                pages = pages,
                format = ExportFormat.PNG,
                destination = ExportDestination.GALLERY,
                context = context,
                textOverlays = textOverlays,
                imageOverlays = imageOverlays,
                overlayPageId = currentPage?.id,
                infiniteExportConfig = pages.firstOrNull()?.let { pageBackUp ->
                    infiniteExportConfigFor(
                        isInfiniteCanvas = isInfiniteCanvas,
                        currentDocument = currentDocument,
                        exportScale = currentScale,
                        viewportSize = viewportSize,
                        canvasOffset = currentOffset,
                        pageBackUp = pageBackUp
                    )
                }
            )
        }
    }
}

/**
 * Exports all pages as PDF to documents.
 */
private class ExportAllPagesPdf(
    private val pages: List<PageItem>,
    private val exportViewModel: ExportViewModel,
    private val proViewModel: ProViewModel,
    private val context: Context,
    private val currentPage: WhiteboardPage?,
    private val toolsViewModel: ToolsViewModel,
    private val isInfiniteCanvas: Boolean,
    private val currentDocument: WhiteboardDocument?,
    private val currentScale: Float,
    private val viewportSize: Size,
    private val currentOffset: Offset
) : () -> Unit {
    /**
     * Identical to the gallery PNG export apart from the PDF format and the DOCUMENTS destination.
     */
    override fun invoke() {
        if (pages.isNotEmpty()) {
            val dimensions = Pair(pages[0].width.toInt(), pages[0].height.toInt())
            val textOverlays = snapshotTextOverlays(toolsViewModel)
            val imageOverlays = snapshotImageOverlays(toolsViewModel)
            exportViewModel.exportWhiteboard(
                isProUser = proViewModel.isProUser.value,
                pageSize = dimensions,
                pages = pages,
                format = ExportFormat.PDF,
                destination = ExportDestination.DOCUMENTS,
                context = context,
                textOverlays = textOverlays,
                imageOverlays = imageOverlays,
                overlayPageId = currentPage?.id,
                infiniteExportConfig = pages.firstOrNull()?.let { pageBackUp ->
                    infiniteExportConfigFor(
                        isInfiniteCanvas = isInfiniteCanvas,
                        currentDocument = currentDocument,
                        exportScale = currentScale,
                        viewportSize = viewportSize,
                        canvasOffset = currentOffset,
                        pageBackUp = pageBackUp
                    )
                }
            )
        }
    }
}

/**
 * Exports all pages as PDF, shares them and closes the export dialog.
 */
private class ExportAllPagesPdfShare(
    private val pages: List<PageItem>,
    private val exportViewModel: ExportViewModel,
    private val proViewModel: ProViewModel,
    private val context: Context,
    private val currentPage: WhiteboardPage?,
    private val toolsViewModel: ToolsViewModel,
    private val isInfiniteCanvas: Boolean,
    private val currentDocument: WhiteboardDocument?,
    private val currentScale: Float,
    private val viewportSize: Size,
    private val currentOffset: Offset,
    private val showExportDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Same as the documents PDF export, with the SHARE destination and one extra step afterwards.
     */
    override fun invoke() {
        if (pages.isNotEmpty()) {
            val dimensions = Pair(pages[0].width.toInt(), pages[0].height.toInt())
            val textOverlays = snapshotTextOverlays(toolsViewModel)
            val imageOverlays = snapshotImageOverlays(toolsViewModel)
            exportViewModel.exportWhiteboard(
                isProUser = proViewModel.isProUser.value,
                pageSize = dimensions,
                pages = pages,
                format = ExportFormat.PDF,
                destination = ExportDestination.SHARE,
                context = context,
                textOverlays = textOverlays,
                imageOverlays = imageOverlays,
                overlayPageId = currentPage?.id,
                infiniteExportConfig = pages.firstOrNull()?.let { pageBackUp ->
                    infiniteExportConfigFor(
                        isInfiniteCanvas = isInfiniteCanvas,
                        currentDocument = currentDocument,
                        exportScale = currentScale,
                        viewportSize = viewportSize,
                        canvasOffset = currentOffset,
                        pageBackUp = pageBackUp
                    )
                }
            )
            // The sheet closes right after the export starts, so its progress indicators are no
            // longer visible. The result is still handled, because the exportResult effect lives
            // in BottomToolbar rather than in the sheet.
            showExportDelegate.value = false
        }
    }
}

/**
 * Closes the export dialog and requests collaboration.
 */
private class CollaborationRequestAction(
    private val onCollaborationRequested: () -> Unit,
    private val showExportDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * The export sheet is hidden before the callback runs, so whatever the callback opens is not
     * stacked under the export sheet.
     */
    override fun invoke() {
        showExportDelegate.value = false
        onCollaborationRequested()
    }
}
