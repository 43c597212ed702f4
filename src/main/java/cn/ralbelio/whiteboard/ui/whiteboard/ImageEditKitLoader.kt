/*
 * Decodes the image at a content URI and hands it to applyCroppedImage, switching to the main
 * dispatcher only for that call and for the failure message. A background replacement keeps the
 * decoded bitmap as it is, while any other image goes through BitmapUtils.compressBitmap first.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.geometry.Size
import cn.ralbelio.whiteboard.ui.imagecrop.BackgroundCropTarget
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import cn.ralbelio.whiteboard.util.BitmapUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadImageForEdit(
    context: Context,
    outputUri: Uri,
    replaceBackground: Boolean,
    backgroundTarget: BackgroundCropTarget?,
    whiteboardViewModel: WhiteboardViewModel,
    toolsViewModel: ToolsViewModel,
    pageSize: Size
) {
    try {
        // Yields null when the stream cannot be opened or BitmapFactory cannot decode it, and use
        // closes the stream in either case.
        val loadedBitmap = context.contentResolver.openInputStream(outputUri)?.use { stream ->
            BitmapFactory.decodeStream(stream)
        }
        if (loadedBitmap == null) {
            withContext(Dispatchers.Main) { showImageLoadFailed(context) }
            return
        }
        // Only the non-background path compresses, passing limits of 2048 and 2048 with quality
        // 95.
        val bitmap = if (replaceBackground) {
            loadedBitmap
        } else {
            BitmapUtils.compressBitmap(loadedBitmap, 2048, 2048, 95)
        }
        withContext(Dispatchers.Main) {
            applyCroppedImage(
                replaceBackground = replaceBackground,
                backgroundCropTarget = backgroundTarget,
                viewModel = whiteboardViewModel,
                context = context,
                compressedBitmap = bitmap,
                toolsViewModel = toolsViewModel,
                currentPageSize = pageSize
            )
        }
        // The source bitmap is only released when a compressed copy was used instead
        if (loadedBitmap != bitmap && !loadedBitmap.isRecycled) loadedBitmap.recycle()
    } catch (error: Exception) {
        // Any exception, including one thrown inside applyCroppedImage, ends here and shows the
        // same failure message as a failed decode.
        error.printStackTrace()
        withContext(Dispatchers.Main) { showImageLoadFailed(context) }
    }
}
