/*
 * Hands the bitmap and current page size to the tools view model, which adds the image as a
 * floating layer.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Size
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

// 将图片作为浮空层
suspend fun addBitmapAsFloatingLayer(
    toolsViewModel: ToolsViewModel,
    context: Context,
    bitmap: Bitmap,
    currentPageSize: Size
) {
    toolsViewModel.addImageAsFloatingLayer(context, bitmap, currentPageSize)
}
