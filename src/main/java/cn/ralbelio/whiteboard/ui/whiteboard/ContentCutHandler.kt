/*
 * Implements the canvas content-cut callback by placing the cut bitmap back on the page as an
 * image at the given position and bounds, then optionally resetting the tool.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF

import androidx.compose.ui.geometry.Offset

import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

/**
 * 内容裁剪回调
 *
 * 接收切割后的内容位图和位置，加入画布并按需重置为默认工具
 */
internal class ContentCutHandler(
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
    private val whiteboardViewModel: WhiteboardViewModel
) : CanvasViewModel.ContentCutCallback {
    override suspend fun onContentCut(
        bitmap: Bitmap?,
        position: Offset,
        bounds: RectF?,
        needResetTool: Boolean
    ) {
        // The page size is read on each cut so placement uses the current page's size; a null
        // bitmap or null bounds are passed on unchanged.
        val pageSize = whiteboardViewModel.getCurrentPageSize(context)
        toolsViewModel.addImagetoPositon(context, bitmap, bounds, position, pageSize)
        if (needResetTool) {
            toolsViewModel.resetToDefaultTool()
        }
    }
}
