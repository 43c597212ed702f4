/*
 * Turns the image behind an editor state into the bitmap that is drawn on the board, and the size
 * to draw it at. renderActiveImageEditorBitmap decodes the uri on the IO dispatcher and crops it
 * to the normalized rectangle. It passes the crop to stretchBitmapToAspect, then passes that
 * result to transformBitmap. The returned size swaps width and height for quarter turns. It
 * returns null when the stream cannot be opened or decoded.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.graphics.Bitmap
import android.graphics.Matrix
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

private suspend fun ToolsViewModel.renderActiveImageEditorBitmap(
    context: android.content.Context,
    state: ImageEditorState,
    normalizedCrop: NormalizedImageCropRect
): ToolsViewModel.RenderedImageEditorBitmap? = withContext(Dispatchers.IO) {
    val sourceBitmap = context.contentResolver.openInputStream(state.uri)?.use { stream ->
        android.graphics.BitmapFactory.decodeStream(stream)
    } ?: return@withContext null

    val sourceWidth = sourceBitmap.width.coerceAtLeast(1)
    val sourceHeight = sourceBitmap.height.coerceAtLeast(1)
    // The left and top edges are clamped to the last pixel, and the sizes are limited to the
    // pixels remaining, so createBitmap always gets a rectangle inside the source; e.g. width
    // 1000, x 0.25, w 0.9 gives left 250 and width 900, capped to 750.
    val left = (normalizedCrop.x * sourceWidth).roundToInt().coerceIn(0, sourceWidth - 1)
    val top = (normalizedCrop.y * sourceHeight).roundToInt().coerceIn(0, sourceHeight - 1)
    val targetWidth = (normalizedCrop.w * sourceWidth).roundToInt().coerceAtLeast(1).coerceAtMost(sourceWidth - left)
    val targetHeight = (normalizedCrop.h * sourceHeight).roundToInt().coerceAtLeast(1).coerceAtMost(sourceHeight - top)

    val croppedBitmap = android.graphics.Bitmap.createBitmap(sourceBitmap, left, top, targetWidth, targetHeight)
    // The 50 floor keeps both sides positive, so the ratio below is normally finite.
    val originalVisibleWidth = (state.width * normalizedCrop.w).coerceAtLeast(50f)
    val originalVisibleHeight = (state.height * normalizedCrop.h).coerceAtLeast(50f)
    // Fall back to the cropped bitmap's own ratio when the visible size gives no usable aspect
    val displayAspect = (originalVisibleWidth / originalVisibleHeight).takeIf { it > 0f && !it.isInfinite() && !it.isNaN() }
        ?: (croppedBitmap.width.toFloat() / croppedBitmap.height.coerceAtLeast(1))
    // The pixels are reshaped to the displayed aspect, because the state's size may not share the
    // source image's pixel ratio.
    val stretchedBitmap = stretchBitmapToAspect(croppedBitmap, displayAspect)
    val transformedBitmap = transformBitmap(
        bitmap = stretchedBitmap,
        rotation = state.rotation,
        flipX = state.flipX
    )
    // Maps any angle into [0, 360), e.g. -90 becomes ((-90 % 360) + 360) % 360 = 270.
    val normalizedRotation = ((state.rotation % 360f) + 360f) % 360f
    // Only angles that round to a quarter turn swap the drawn width and height; other angles keep
    // the unrotated size.
    val rotatedSideways = normalizedRotation.roundToInt() == 90 || normalizedRotation.roundToInt() == 270
    val renderedWidth = if (rotatedSideways) originalVisibleHeight else originalVisibleWidth
    val renderedHeight = if (rotatedSideways) originalVisibleWidth else originalVisibleHeight

    ToolsViewModel.RenderedImageEditorBitmap(
        bitmap = transformedBitmap,
        renderedWidth = renderedWidth,
        renderedHeight = renderedHeight
    )
}

/**
 * Scales the bitmap's width so that width / height equals aspect; the height is kept.
 */
private fun stretchBitmapToAspect(bitmap: Bitmap, aspect: Float): Bitmap {
    // For example, height 200 and aspect 1.5 give width 300.
    val targetWidth = (bitmap.height * aspect).roundToInt().coerceAtLeast(1)
    if (targetWidth == bitmap.width) return bitmap
    return Bitmap.createScaledBitmap(bitmap, targetWidth, bitmap.height, true)
}

/**
 * Mirrors the bitmap horizontally when flipX is set, then rotates it by rotation degrees.
 */
private fun transformBitmap(bitmap: Bitmap, rotation: Float, flipX: Boolean): Bitmap {
    if (rotation == 0f && !flipX) return bitmap
    val matrix = Matrix().apply {
        // preScale puts the mirror before the rotation, so the flip happens in the image's own
        // frame and is then turned.
        if (flipX) preScale(-1f, 1f)
        postRotate(rotation)
    }
    // With a rotation matrix, the result is sized to the rotated bounds, so angles off a quarter
    // turn enlarge the bitmap.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
