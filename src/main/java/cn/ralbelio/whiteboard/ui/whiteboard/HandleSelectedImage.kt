package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

/**
 * 处理已选择的图片
 *
 * 根据不同的处理模式应用图片：
 * - 背景模式：以透明色设置为背景图片
 * - 对象模式：作为浮动图层添加到画布
 *
 * @param compressedBitmap 已压缩的图片
 * @param backgroundViewModel 背景视图模型
 * @param whiteboardViewModel 白板视图模型
 * @param context Android上下文
 * @param toolsViewModel 工具视图模型
 * @param pageSize 页面尺寸
 * @param currentImageProcessMode 当前图片处理模式
 */
internal suspend fun handleSelectedImage(
    compressedBitmap: Bitmap,
    backgroundViewModel: BackgroundViewModel,
    whiteboardViewModel: WhiteboardViewModel,
    context: Context,
    toolsViewModel: ToolsViewModel,
    pageSize: Size,
    currentImageProcessMode: MutableState<ImageProcessMode>
) {
    // The mode is read once, when the call is made. Modes other than these two leave the bitmap
    // unused.
    when (currentImageProcessMode.value) {
        ImageProcessMode.AS_BACKGROUND -> {
            // The colour passed with the image is transparent here.
            setImageOnBackground(compressedBitmap, Color.Transparent, backgroundViewModel, whiteboardViewModel, context)
        }
        ImageProcessMode.AS_OBJECT -> {
            // pageSize only matters in object mode.
            toolsViewModel.addImageAsFloatingLayer(context, compressedBitmap, pageSize)
        }
        else -> {
            // 其他模式，不处理
        }
    }
}
