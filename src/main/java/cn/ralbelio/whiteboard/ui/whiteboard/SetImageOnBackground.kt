/*
 * Saves a picked image under a fresh name and makes it the current page's background. It stores
 * the bitmap first, then updates the background view model's colour, image and tile state, then
 * records colour and name on the page through the whiteboard view model.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import cn.ralbelio.whiteboard.data.model.NameSpace
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.util.FileUtils

/**
 * 把图片设为当前页背景：存为 images/background_resource_image_<uuid>.png，color 为图片下的底色，
 * 平铺图清除。图片存不下时背景不变。
 */
suspend fun setImageOnBackground(
    bitmap: Bitmap,
    color: Color,
    backgroundViewModel: BackgroundViewModel,
    whiteboardViewModel: WhiteboardViewModel,
    context: Context
) {
    // A new UUID per call means repeated calls never overwrite an earlier saved background file.
    val imageName = NameSpace.BACKGROUND_RESOURCE_IMAGE + FileUtils.generateUUID()
    // Saving comes first, so a failed write returns before any view model state has changed.
    if (!backgroundViewModel.saveBitmapToFile(context, bitmap, imageName)) {
        Log.e("WhiteboardViewModel", "保存背景图片失败: $imageName")
        return
    }
    backgroundViewModel.setBackgroundColor(color)
    backgroundViewModel.setBackgroundImage(bitmap.asImageBitmap())
    // Clearing the tile keeps a tiled pattern from being drawn over the new image.
    backgroundViewModel.setTileImage(null)
    // The page stores the file name rather than the bitmap, with null for the tile.
    whiteboardViewModel.updateBackground(color, imageName, null)
}
