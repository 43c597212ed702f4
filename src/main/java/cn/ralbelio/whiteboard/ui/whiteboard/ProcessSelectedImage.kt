/*
 * Compresses a picked image and hands the result to handleSelectedImage on the main thread, then
 * frees the original. Both processing modes call the same compression with the arguments 2048,
 * 2048 and 95. Out-of-memory errors and other exceptions are caught separately, and each shows its
 * own toast on the main thread.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import androidx.compose.ui.geometry.Size
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import cn.ralbelio.whiteboard.util.BitmapUtils

// 处理选中的图片
suspend fun processSelectedImage(
    originalBitmap: android.graphics.Bitmap,
    currentImageProcessMode: androidx.compose.runtime.MutableState<ImageProcessMode>,
    backgroundViewModel: BackgroundViewModel,
    viewModel: WhiteboardViewModel,
    context: Context,
    toolsViewModel: ToolsViewModel,
    pageSize: Size
) {
    try {
        // 根据处理模式选择不同的处理方式
        val bitmap = when (currentImageProcessMode.value) {
            ImageProcessMode.AS_BACKGROUND -> {
                // 作为背景：压缩图片到合适大小
                BitmapUtils.compressBitmap(originalBitmap, 2048, 2048, 95)
            }
            ImageProcessMode.AS_OBJECT -> {
                // 作为物体：压缩图片到合适大小
                BitmapUtils.compressBitmap(originalBitmap, 2048, 2048, 95)
            }
        }

        // 更新UI（必须在主线程执行）
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            handleSelectedImage(
                bitmap,
                backgroundViewModel,
                viewModel,
                context,
                toolsViewModel,
                pageSize,
                currentImageProcessMode
            )
        }

        // 回收原始图片（如果不同于处理后的图片）
        if (originalBitmap != bitmap && !originalBitmap.isRecycled) {
            originalBitmap.recycle()
        }

    } catch (e: OutOfMemoryError) {
        e.printStackTrace()
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            showImageTooLargeToast(context)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            showImageProcessErrorToast(context)
        }
    }
}
