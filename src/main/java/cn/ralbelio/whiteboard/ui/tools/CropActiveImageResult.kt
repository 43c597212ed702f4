/*
 * Crops the image at imageState.uri to a normalized rectangle on the IO dispatcher and writes the
 * crop out through saveBitmapAsTemporaryFile. It returns that uri with the crop's share of the
 * source width and height, or null when the image cannot be opened or decoded.
 */
package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

internal suspend fun ToolsViewModel.cropActiveImageResult(
    context: android.content.Context,
    imageState: ImageEditorState,
    normalizedCrop: NormalizedImageCropRect
): CroppedImageResult? = withContext(Dispatchers.IO) {
    val sourceBitmap = context.contentResolver.openInputStream(imageState.uri)?.use { stream ->
        android.graphics.BitmapFactory.decodeStream(stream)
    } ?: return@withContext null

    val sourceWidth = sourceBitmap.width.coerceAtLeast(1)
    val sourceHeight = sourceBitmap.height.coerceAtLeast(1)

    val left = (normalizedCrop.x * sourceWidth).roundToInt().coerceIn(0, sourceWidth - 1)
    val top = (normalizedCrop.y * sourceHeight).roundToInt().coerceIn(0, sourceHeight - 1)
    val targetWidth = (normalizedCrop.w * sourceWidth).roundToInt().coerceAtLeast(1).coerceAtMost(sourceWidth - left)
    val targetHeight = (normalizedCrop.h * sourceHeight).roundToInt().coerceAtLeast(1).coerceAtMost(sourceHeight - top)

    val croppedBitmap = android.graphics.Bitmap.createBitmap(sourceBitmap, left, top, targetWidth, targetHeight)
    val savedUri = saveBitmapAsTemporaryFile(context, croppedBitmap)

    // The ratios come from the rounded and clamped pixel sizes, not the requested w and h; e.g.
    // width 1000 and w 0.3333 give 333 pixels and 0.333.
    CroppedImageResult(
        uri = savedUri,
        widthRatio = targetWidth.toFloat() / sourceWidth.toFloat(),
        heightRatio = targetHeight.toFloat() / sourceHeight.toFloat()
    )
}
