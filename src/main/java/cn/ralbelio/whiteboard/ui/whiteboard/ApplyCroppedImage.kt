/*
 * Applies a cropped bitmap in one of two ways: as a new floating layer, or as the replacement for
 * a background region. A failed replacement is reported with a short toast.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.ui.geometry.Size
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.imagecrop.BackgroundCropTarget
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

// 应用裁剪结果：替换背景区域，或作为浮空层添加
suspend fun applyCroppedImage(
    replaceBackground: Boolean,
    backgroundCropTarget: BackgroundCropTarget?,
    viewModel: WhiteboardViewModel,
    context: Context,
    compressedBitmap: Bitmap,
    toolsViewModel: ToolsViewModel,
    currentPageSize: Size
) {
    // This path returns before the try block, so the finally block does not run and the bitmap is
    // not recycled here.
    if (!replaceBackground) {
        toolsViewModel.addImageAsFloatingLayer(context, compressedBitmap, currentPageSize)
        return
    }

    try {
        val target = backgroundCropTarget
        if (
            target == null ||
            !viewModel.replaceCroppedBackground(
                context = context,
                target = target,
                croppedBitmap = compressedBitmap
            )
        ) {
            // Reached when no crop target was given, or when the replacement returned false.
            Toast.makeText(context, R.string.error_occurred, Toast.LENGTH_SHORT).show()
        }
    } finally {
        // Recycles the bitmap once the replacement attempt ends, whether it succeeded, failed or
        // threw.
        compressedBitmap.recycle()
    }
}
