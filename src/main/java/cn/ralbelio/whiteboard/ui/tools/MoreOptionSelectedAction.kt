/*
 * Routes a chosen MoreOption to its handler. Some options go back to the caller, some go to
 * ProViewModel or the system settings screen, and SHARE_IMAGE exports the current page as a PNG
 * for sharing through ExportViewModel. Every parameter is a remember key, so the lambda is rebuilt
 * when the page, viewport, document or any view model changes. Only a requested share and SETTINGS
 * close the panel. Options that are not matched do nothing.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.ui.dialogs.MoreOption
import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.export.ExportDestination
import cn.ralbelio.whiteboard.ui.export.ExportFormat
import cn.ralbelio.whiteboard.ui.export.ExportViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.util.openApplicationDetailsSettings

/**
 * 处理更多选项选中
 */
@Composable
internal fun rememberMoreOptionSelectedAction(
    onOptionSelected: (MoreOption) -> Unit,
    currentPage: WhiteboardPage?,
    onCollaborationRequested: () -> Unit,
    proViewModel: ProViewModel,
    context: Context,
    pages: List<PageItem>,
    exportViewModel: ExportViewModel,
    toolsViewModel: ToolsViewModel,
    isInfiniteCanvas: Boolean,
    currentDocument: WhiteboardDocument?,
    currentScale: Float,
    viewportSize: Size,
    currentOffset: Offset,
    showMoreOptions: MutableState<Boolean>
): (MoreOption) -> Unit {
    return remember(
        onOptionSelected, currentPage, onCollaborationRequested, proViewModel, context, pages,
            exportViewModel, toolsViewModel, isInfiniteCanvas, currentDocument, currentScale,
            viewportSize, currentOffset, showMoreOptions
    ) {
        { option: MoreOption ->
            when (option) {
                // UPGRADE_TO_PRO, PRIVACY_POLICY and HELP are handed back to the caller unchanged,
                // and the panel stays open here.
                MoreOption.UPGRADE_TO_PRO -> onOptionSelected(option)
                MoreOption.SHARE_IMAGE -> {
                    val page = currentPage
                    // With no current page, or no item in pages with the same id, nothing is
                    // exported and the panel stays open.
                    if (page != null) {
                        // 仅分享当前页面
                        val item = pages.firstOrNull { it.id == page.id }
                        if (item != null) {
                            // The export size is the item's width and height truncated to Int, so
                            // 1080.7 by 1920.2 becomes 1080 by 1920. Text and image overlays are
                            // snapshotted from ToolsViewModel at this moment. The last argument is
                            // built by infiniteExportConfigFor from the canvas mode, document,
                            // scale, viewport, offset and item.
                            exportViewModel.exportWhiteboard(
                                proViewModel.isProUser.value,
                                Pair(item.width.toInt(), item.height.toInt()),
                                listOf(item),
                                ExportFormat.PNG,
                                ExportDestination.SHARE,
                                context,
                                snapshotTextOverlays(toolsViewModel),
                                snapshotImageOverlays(toolsViewModel),
                                item.id,
                                infiniteExportConfigFor(
                                    isInfiniteCanvas, currentDocument, currentScale,
                                    viewportSize, currentOffset, item
                                )
                            )
                            // The panel closes only after an export has been requested.
                            showMoreOptions.value = false
                        }
                    }
                }
                MoreOption.COLLABORATE -> onCollaborationRequested()
                MoreOption.INVITE_FRIENDS -> proViewModel.shareAppForTrial(context)
                MoreOption.REVIEWS -> proViewModel.openReviews(context)
                // The address is read from a string resource at click time.
                MoreOption.WEBSITE -> proViewModel.openURL(context, context.getString(R.string.office_web_url))
                MoreOption.SETTINGS -> {
                    // Opens the app's system details screen and closes the panel. The invite,
                    // review and website links leave the panel open.
                    openApplicationDetailsSettings(context)
                    showMoreOptions.value = false
                }
                MoreOption.PRIVACY_POLICY -> onOptionSelected(MoreOption.PRIVACY_POLICY)
                MoreOption.HELP -> onOptionSelected(MoreOption.HELP)
                else -> Unit
            }
        }
    }
}
