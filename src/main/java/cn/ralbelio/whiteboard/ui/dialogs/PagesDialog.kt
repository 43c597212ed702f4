/*
 * Shows the current document's pages as a grid of thumbnails and lets the user switch pages,
 * insert a page after the current one, rename the document, or enter a multi-select mode to delete
 * the chosen pages or share them as a PDF. Four remembered values (the multi-select flag, the
 * selected list and two popup flags) decide which button row, tile highlight and popup are shown.
 * The title bar's close action leaves multi-select first and only calls onDismiss outside that
 * mode. Page switching runs in a coroutine: prepareForPageSwitch, then setCurrentPageIndex, then
 * dismiss. Export gathers text and image overlays from ToolsViewModel through two private helpers,
 * and PageGridItem draws each tile.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.background.BackgroundView
import cn.ralbelio.whiteboard.ui.background.CanvasBitmapView
import cn.ralbelio.whiteboard.ui.components.DialogTitleBar
import cn.ralbelio.whiteboard.ui.export.ExportDestination
import cn.ralbelio.whiteboard.ui.export.ExportFormat
import cn.ralbelio.whiteboard.ui.export.ExportViewModel
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.texteditor.TextEditorState
import cn.ralbelio.whiteboard.ui.theme.ColorSpace
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import cn.ralbelio.whiteboard.util.DisplayUtils
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

/**
 * 页面管理对话框
 */
@Composable
fun PagesDialog(
    onDismiss: () -> Unit,
    viewModel: WhiteboardViewModel = hiltViewModel(),
    exportViewModel: ExportViewModel = hiltViewModel(),
    proViewModel: ProViewModel = hiltViewModel(),
    toolsViewModel: ToolsViewModel
) {
    // Read through .value and copied with toList, so the grid, the select-all action and the
    // page-count check all use the same list during this composition.
    val pages = viewModel.pages.value.toList()
    val currentDocument by viewModel.currentDocument.collectAsState()
    // With no document loaded the index falls back to 0, so in normal mode the page whose index is
    // 0 gets the current-page border.
    val currentPageIndex = currentDocument?.currentPageIndex ?: 0
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // 多选状态管理
    var isMultiSelectMode by remember { mutableStateOf(false) }
    // Holds whole PageItem objects in the order they were tapped; membership checks use PageItem
    // equality, and only deletion converts them to ids.
    var selectedPages by remember { mutableStateOf<List<PageItem>>(emptyList()) }
    var showDeleteConfirmation by remember { mutableStateOf(false) }
    var showRenameDialog by remember { mutableStateOf(false) }


    // Taken here so the export call can be told which page is current.
    val currentPageId = viewModel.currentPage.value?.id
    // The grid inside gets weight(1f), so it takes whatever height is left between the button row
    // and the bottom spacer within this fraction of the screen height.
    Column(
        modifier = Modifier.fillMaxWidth()
            .fillMaxHeight(DisplayUtils.heightFraction(context,0.9f))
            .padding(horizontal = 15.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        DialogTitleBar(
            title = if (isMultiSelectMode) stringResource(R.string.selected_pages, selectedPages.size) else stringResource(R.string.page_management_title, currentDocument?.metadata?.title ?: ""),
            onDismiss = {
                if (isMultiSelectMode) {
                    // Mode and selection are cleared together so that entering multi-select again
                    // starts with nothing selected.
                    isMultiSelectMode = false
                    selectedPages = emptyList()
                }else{
                    onDismiss()
                }
            }
        )

        Spacer(modifier = Modifier.height(10.dp))

        // 功能按钮区域
        key(isMultiSelectMode, selectedPages.size) {
            // Wrapped in key(isMultiSelectMode, selectedPages.size), so the row is rebuilt
            // whenever the mode flips or the selection count changes, which also refreshes the
            // enabled state of Delete and Export.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (isMultiSelectMode) {
                    // 多选模式下的按钮
                    TextButton(onClick = {
                        isMultiSelectMode = false
                        selectedPages = emptyList()
                    }) {
                        Text("取消")
                    }

                    // Replaces the selection with a copy of every page in grid order, so the first
                    // selected page becomes the first page of the list.
                    TextButton(onClick = {
                        selectedPages = pages.toList()
                    }) {
                        Text("全选")
                    }

                    Spacer(modifier = Modifier.width(8.dp))
                    Button(
                        onClick = {
                            // 弹出删除确认
                            if (selectedPages.isNotEmpty()) {
                                // Only opens the confirmation popup; the deletion itself runs in
                                // that popup's confirm button.
                                showDeleteConfirmation = true
                            }
                        },
                        enabled = selectedPages.isNotEmpty(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ColorSpace.alertColor
                        )
                    ){
                        Text("删除")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Button(
                        onClick = {
                            // 导出选中的页面
                            if (selectedPages.isNotEmpty()) {
                                try {
                                    // The canvas size comes from the first selected page,
                                    // truncated to Int, e.g. a first page of 1080.6 x 1920.0 gives
                                    // (1080, 1920); when the first page has no width or height, 0
                                    // is used for that side.
                                    val canvasSize = Pair(selectedPages.firstOrNull()?.width?.toInt() ?: 0,
                                        selectedPages.firstOrNull()?.height?.toInt() ?: 0)
                                    // Both overlay lists are captured when the button is tapped,
                                    // so edits made to the tools state afterwards are not part of
                                    // this export.
                                    val textOverlays = snapshotTextOverlays(toolsViewModel)
                                    val imageOverlays = snapshotImageOverlays(toolsViewModel)

                                    // Exports as PDF to the share destination, passing the pro
                                    // flag read at tap time and the id of the page that is current
                                    // in the editor.
                                    exportViewModel.exportWhiteboard(
                                        proViewModel.isProUser.value,
                                        canvasSize,
                                        selectedPages,
                                        ExportFormat.PDF,
                                        ExportDestination.SHARE,
                                        context,
                                        textOverlays,
                                        imageOverlays,
                                        currentPageId
                                    )
                                } catch (e: Exception) {
                                }

                            }
                        },
                        enabled = selectedPages.isNotEmpty(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ColorSpace.selectedColor
                        )
                    ){
                        Text("导出")
                    }

                } else {
                    // 正常模式下的按钮
                    Button(
                        onClick = {
                            try{
                                // The dialog closes only after the insert returns; if
                                // insertPageAfterCurrent throws, onDismiss is skipped and the
                                // dialog stays open.
                                viewModel.insertPageAfterCurrent(context)
                                onDismiss()
                            }
                            catch (e: Exception) {
                            }

                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ColorSpace.clickEnableColor
                        )
                    ) {
                        Text("新增页")
                    }
                    Spacer(modifier = Modifier.width(8.dp))

                    //文件重命名
                    Button(
                        onClick = {
                            showRenameDialog = true

                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ColorSpace.secondaryActionColor
                        )

                    ) {
                        Text("文件改名")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    //多选按钮
                    if (pages.size > 1) {
                        Button(
                            onClick = {
                                // 进入多选模式
                                isMultiSelectMode = true
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ColorSpace.secondaryActionColor
                            )
                        ) {
                            Text("多选")
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(15.dp))

        // 页面网格
        LazyVerticalGrid(
            columns = GridCells.Adaptive(120.dp),
            contentPadding = PaddingValues(4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .weight(1f)
        ) {
            // 页面列表
            items(pages, key = { it.id }) { page ->
                PageGridItem(
                    page = page,
                    documentId = currentDocument?.metadata?.id,
                    refFileName = page.refFileName,
                    isSelected = when (isMultiSelectMode) {
                        // In multi-select a tile is highlighted when it is in the selection.
                        true -> selectedPages.contains(page)
                        // In normal mode the highlight compares the page's index field with the
                        // document's currentPageIndex, not the page id.
                        false -> page.index == currentPageIndex
                    },
                    isMultiSelectMode = isMultiSelectMode,
                    onClick = {
                        if (isMultiSelectMode) {
                            // 多选模式下切换选择状态
                            selectedPages = if (selectedPages.contains(page)) {
                                // Tapping a selected page removes it, e.g. [A, B] becomes [B].
                                selectedPages.filter { it != page }
                            } else {
                                // Tapping an unselected page appends it, e.g. [B] becomes [B, C],
                                // which keeps tap order for the export size lookup.
                                selectedPages + page
                            }
                        } else {
                            // 正常模式下切换页面
                            coroutineScope.launch {
                                // prepareForPageSwitch runs before setCurrentPageIndex, and the
                                // dialog closes only after both return; a failure in either leaves
                                // the dialog open and shows a toast.
                                try {
                                    viewModel.prepareForPageSwitch(page.index)
                                    viewModel.setCurrentPageIndex(page.index, context)
                                    onDismiss()
                                } catch (e: Exception) {
                                    // Cancellation is rethrown so that when the remembered scope
                                    // is cancelled, for example because this dialog leaves
                                    // composition, the coroutine stops without showing the failure
                                    // toast.
                                    if (e is CancellationException) throw e
                                    Toast.makeText(context, "切换页面失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                )
            }

        }

        // Fixed bottom gap below the grid.
        Spacer(modifier = Modifier.height(35.dp))
    }

    // 删除确认对话框
    key(showDeleteConfirmation) {
        if (showDeleteConfirmation) {
            // Closing this popup by tapping outside it or pressing Cancel only hides it; the
            // selection and multi-select mode stay as they were.
            AlertDialog(
                onDismissRequest = { showDeleteConfirmation = false },
                title = { Text("确认删除") },
                text = { Text(stringResource(R.string.confirm_delete_pages, selectedPages.size)) },
                confirmButton = {
                    Button(
                        onClick = {
                            try {
                                // 删除选中的页面
                                viewModel.deletePages(selectedPages.map { it.id })
                                // 清除选择并退出多选模式
                                selectedPages = emptyList()
                                // These resets run only after deletePages returns normally; if it
                                // throws, the popup stays open and the selection is kept.
                                isMultiSelectMode = false
                                showDeleteConfirmation = false
                            } catch (e: Exception) {
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    ) {
                        Text("删除")
                    }

                },
                dismissButton = {
                    TextButton(onClick = { showDeleteConfirmation = false }) {
                        Text("取消")
                    }
                }
            )
        }
    }

    //重命名对话框
    key(showRenameDialog) {
        if (showRenameDialog) {
            // The text field starts from the document title, or an empty string when there is no
            // document.
            RenameFileDialog(
                currentFileName = currentDocument?.metadata?.title ?: "",
                onDismissRequest = { showRenameDialog = false },
                onConfirm = { newFileName ->
                    // 重命名文件
                    currentDocument?.metadata?.id?.let { documentId ->
                        try {
                            // Renaming needs a document id; without one nothing is renamed, but
                            // the popup still closes because the flag reset below runs in every
                            // case.
                            viewModel.renameDocument(documentId, newFileName)
                        } catch (e: Exception) {
                        }
                    }
                    showRenameDialog = false
                }
            )
        }
    }
}

/**
 * Copies the movable text states into a new list and appends the active editor state when one
 * exists, so text still being edited is exported too; two movable texts plus an active editor give
 * three overlays.
 */
private fun snapshotTextOverlays(toolsViewModel: ToolsViewModel): List<TextEditorState> {
    val textOverlays = toolsViewModel.movableTextStates.value.toMutableList()
    val activeState = toolsViewModel.activeTextEditorState.value
    if (activeState != null) {
        textOverlays.add(activeState)
    }
    return textOverlays
}

/**
 * Delegates entirely to the tools view model, which builds the image overlay list.
 */
private fun snapshotImageOverlays(toolsViewModel: ToolsViewModel): List<ImageEditorState> {
    return toolsViewModel.snapshotExportImageOverlays()
}
/**
 * Draws one fixed-size page tile whose border and check badge reflect the selection state.
 */
@Composable
fun PageGridItem(
    page: PageItem,
    documentId: String? = null,
    refFileName: String? = null,
    isSelected: Boolean,
    isMultiSelectMode: Boolean = false,
    onClick: () -> Unit
) {
    // A selected tile gets a 2dp border, any other tile 1dp.
    val borderWidth = when (isSelected) {
        true -> 2.dp
        false -> 1.dp
    }
    // Selected tiles use the primary color in multi-select and the fixed color below in normal
    // mode; unselected tiles use the outline color.
    val borderColor = when (isSelected) {
        true -> {
            if (isMultiSelectMode) {
                MaterialTheme.colorScheme.primary
            } else {
                Color(4283215696)
            }
        }
        false -> MaterialTheme.colorScheme.outline
    }

    // The border is drawn before clip, and the background and click ripple after it, so fill and
    // ripple stay inside the 4dp rounded shape.
    Box(
        modifier = Modifier
            .size(
                width = 150.dp,
                height = 190.dp
            )
            .border(
                border = BorderStroke(
                    width = borderWidth,
                    color = borderColor
                ),
                shape = RoundedCornerShape(size = 4.dp)
            )
            .clip(shape = RoundedCornerShape(size = 4.dp))
            .background(color = MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // 页面内容
        Box(
            modifier = Modifier.fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            // 显示页面背景
            BackgroundView(
                pageBackground = page.pageBackground,
                documentId = documentId,
                refFileName = refFileName
            )

            //显示页面画布
            CanvasBitmapView(
                pageId = page.id
            )
            // Drawn after the background and canvas bitmap, so the label sits on top of them; the
            // index is zero-based, so index 0 is shown through page_number as 1.
            Text(
                text = stringResource(R.string.page_number, page.index + 1),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 多选模式下显示勾选图标
        if (isMultiSelectMode) {
            // A 24dp badge with a 12dp corner radius, which makes it a circle in the tile's
            // top-right corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(24.dp)
                    .background(
                        color = if (isSelected) Color.White else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
                        shape = RoundedCornerShape(12.dp)
                    )
                    .border(
                        width = 1.dp,
                        color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                        shape = RoundedCornerShape(12.dp)
                    ),
                contentAlignment = Alignment.Center,

            ) {
                // Unselected tiles show only the translucent empty circle; selected ones add the
                // check icon.
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = stringResource(R.string.selected),
                        modifier = Modifier.size(24.dp),
                        tint = ColorSpace.selectedColor
                    )
                }
            }
        }
    }
}

/**
 * A tile the same 150 x 190 size as a page tile, with a translucent background, a plus icon and a
 * label, that reports taps through onClick.
 */
@Composable
fun AddPageButton(
    onClick: () -> Unit
) {
    // Unlike PageGridItem, clip comes before border here, and the corner radius is 8dp instead of
    // 4dp.
    Box(
        modifier = Modifier
            .size(
                width = 150.dp,
                height = 190.dp
            )
            .clip(shape = RoundedCornerShape(8.dp))
            .border(
                border = BorderStroke(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
                ),
                shape = RoundedCornerShape(8.dp)
            )
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon's content description reuses the label string shown below it.
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = stringResource(R.string.add_new_page),
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(modifier = Modifier.height(4.dp))

            Text(
                text = stringResource(R.string.add_new_page),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
