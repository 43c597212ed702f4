/*
 * Renders one page into a new ARGB_8888 bitmap of pageSize by painting layers bottom to top: the
 * background colour, a fitted background image, a repeated tile pattern, locked overlays, the
 * saved canvas drawing, floating overlays and, for non-pro users, a QR watermark. Each loaded
 * source bitmap is recycled as soon as it has been drawn. When an infinite export config is given,
 * the whole job is handed to createInfiniteVisibleBitmap and none of these layers are drawn here.
 */
package cn.ralbelio.whiteboard.ui.export

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader

import androidx.compose.ui.graphics.toArgb

import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import cn.ralbelio.whiteboard.ui.texteditor.TextEditorState

internal suspend fun ExportManager.createPageBitmap(
    isProUser: Boolean,
    pageSize: Pair<Int, Int>,
    pageItem: PageItem,
    textOverlays: List<TextEditorState>,
    imageOverlays: List<ImageEditorState>,
    overlayPageId: String?,
    infiniteExportConfig: InfiniteExportConfig?
): Bitmap {
    // A non-null config returns early, so every step below applies only to fixed-size pages.
    if (infiniteExportConfig != null) {
        return createInfiniteVisibleBitmap(
            isProUser,
            pageSize,
            pageItem,
            textOverlays,
            imageOverlays,
            overlayPageId,
            checkNotNull(infiniteExportConfig) { "Infinite export config is null" }
        )
    }

    val (width, height) = pageSize
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // The colour fill comes first so that any transparent parts of the later layers show the page
    // colour.
    canvas.drawColor(pageItem.pageBackground.color.toArgb())

    // Background image is scaled to fit the page and centered
    loadBackgroundBitmap(pageItem)?.let { background ->
        val bitmapWidth = background.width.toFloat()
        val bitmapHeight = background.height.toFloat()
        // The smaller ratio keeps the whole image inside the page. For example, a 1000x2000 page
        // and a 500x500 image give scale 2, a 1000x1000 drawing, left 0 and top 500.
        val scale = minOf(width / bitmapWidth, height / bitmapHeight)
        val left = (width - bitmapWidth * scale) / 2f
        val top = (height - bitmapHeight * scale) / 2f
        val dest = RectF(left, top, left + bitmapWidth * scale, top + bitmapHeight * scale)
        canvas.drawBitmap(background, Rect(0, 0, background.width, background.height), dest, null)
        // The background is recycled once it is drawn, so it must not be used after this block.
        background.recycle()
    }

    // Tile pattern repeated over the whole page at 100dp per tile
    loadTileBitmap(pageItem.pageBackground)?.let { tile ->
        val tileSize = (100 * context.resources.displayMetrics.density).toInt()
        // The tile is resized to 100 times the display density, so a density of 2 gives 200x200
        // pixel tiles.
        val scaledTile = Bitmap.createScaledBitmap(tile, tileSize, tileSize, true)
        val paint = Paint().apply {
            shader = BitmapShader(scaledTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        tile.recycle()
        scaledTile.recycle()
    }

    // Overlays in this phase are drawn before the canvas bitmap, so strokes drawn on the canvas
    // cover them.
    drawOverlaysIfNeeded(
        canvas,
        pageItem.id,
        overlayPageId,
        textOverlays,
        imageOverlays,
        OverlayPhase.LOCKED_UNDER_CANVAS
    )

    loadCanvasBitmap(pageItem.id)?.let {
        canvas.drawBitmap(it, 0f, 0f, null)
        it.recycle()
    }

    // Floating overlays come after the canvas drawing, so they appear above the strokes.
    drawOverlaysIfNeeded(
        canvas,
        pageItem.id,
        overlayPageId,
        textOverlays,
        imageOverlays,
        OverlayPhase.FLOATING_OVER_CANVAS
    )

    // The watermark is drawn last, so no other layer can hide it.
    if (!isProUser) {
        addQRCodeWatermark(canvas, width, height)
    }
    return bitmap
}
