/*
 * Turns whiteboard pages into raster images and writes them out as PNG files or a single PDF,
 * saved to the gallery, a public documents folder, or the app cache for sharing. export picks the
 * format, and the format routine renders each PageItem to a Bitmap through createPageBitmap, then
 * hands it to one of the save helpers, which return content URIs; a share chooser opens only after
 * all files are written. A page is built in fixed layers: fill color, background image or PDF
 * page, repeating tile, locked image overlays, the stored drawing, then text and unlocked image
 * overlays, and last a watermark when isProUser is false. For an infinite canvas the same layers
 * are drawn through the viewport's offset and scale, and the drawing comes from 1024-unit world
 * tiles instead of one page image. Each loaded or scaled bitmap is recycled right after it is
 * drawn, so a bitmap returned by a loader must not be kept.
 */
package cn.ralbelio.whiteboard.ui.export

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import cn.ralbelio.whiteboard.ui.texteditor.TextEditorState
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import cn.ralbelio.whiteboard.util.PdfResourceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

/**
 * Export manager
 * Responsible for exporting drawing content as PDF or PNG
 */
class ExportManager(private val context: Context) {

    /**
     * Source of every stored bitmap used here: page backgrounds, tiles, per-page drawings and
     * infinite-canvas tiles, all looked up by string key through loadImage.
     */
    private val persistenceManager = PersistenceManager(context)
    private val TAG = "ExportManager"

    /**
     * Export drawing content
     */
    suspend fun export(
        isProUser: Boolean = false,
        pageSize: Pair<Int, Int>,
        pageItems: List<PageItem>,
        format: ExportFormat,
        destination: ExportDestination,
        textOverlays: List<TextEditorState> = emptyList(),
        imageOverlays: List<ImageEditorState> = emptyList(),
        overlayPageId: String? = null,
        infiniteExportConfig: InfiniteExportConfig? = null
    ): Result<List<Uri>> = withContext(Dispatchers.IO) {

        // Millisecond timestamp shared by all files of one export; PNG pages append _1, _2 and so
        // on, and the PDF appends .pdf.
        val baseFileName = "whiteboard_${System.currentTimeMillis()}"
        // Any format other than PNG or PDF falls to the failure branch without rendering or
        // writing anything.
        return@withContext when (format) {
            ExportFormat.PNG -> exportAsPNG(
                isProUser, pageSize, pageItems, baseFileName, destination,
                textOverlays, imageOverlays, overlayPageId, infiniteExportConfig
            )
            ExportFormat.PDF -> exportAsPDF(
                isProUser, pageSize, pageItems, baseFileName, destination,
                textOverlays, imageOverlays, overlayPageId, infiniteExportConfig
            )
            else -> Result.failure(UnsupportedOperationException("Unsupported export format: $format"))
        }
    }

    /**
     * Export all pages as PNG
     */
    private suspend fun exportAsPNG(
        isProUser: Boolean,
        pageSize: Pair<Int, Int>,
        pageItems: List<PageItem>,
        baseFileName: String,
        destination: ExportDestination,
        textOverlays: List<TextEditorState>,
        imageOverlays: List<ImageEditorState>,
        overlayPageId: String?,
        infiniteExportConfig: InfiniteExportConfig?
    ): Result<List<Uri>> = withContext(Dispatchers.IO) {
        // A throw from any page aborts the loop, so files already saved for earlier pages stay on
        // disk while the caller gets only the failure.
        return@withContext try {
            val uris = mutableListOf<Uri>()
            pageItems.forEachIndexed { index, pageItem ->
                val bitmap = createPageBitmap(
                    isProUser, pageSize, pageItem,
                    textOverlays, imageOverlays, overlayPageId,
                    infiniteExportConfig
                )
                // With three pages and base whiteboard_1700 the names are whiteboard_1700_1, _2
                // and _3; a single page keeps the bare base name. The save helpers add .png.
                val fileName = if (pageItems.size == 1) baseFileName else "${baseFileName}_${index + 1}"
                // GALLERY goes through MediaStore, SHARE to the app cache, and every other
                // destination to the public Documents/Whiteboard folder.
                val uri = when (destination) {
                    ExportDestination.GALLERY -> saveImageToGallery(bitmap, fileName)
                    ExportDestination.SHARE -> saveImageForSharing(bitmap, fileName)
                    else -> saveImageToDocuments(bitmap, fileName)
                }
                // Recycled once saved, so only one full-page bitmap is held per iteration.
                bitmap.recycle()
                // Only the gallery path can return null; such a page is left out of the result
                // without failing the export.
                if (uri != null) {
                    uris.add(uri)
                }
            }
            // The chooser opens once for all pages, and only if at least one file was written.
            if (destination == ExportDestination.SHARE && uris.isNotEmpty()) {
                shareFiles(uris, "image/*")
            }
            Result.success(uris.toList())
        } catch (e: Exception) {
            Log.e(TAG, "Error exporting PNG: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Export all pages as PDF
     */
    private suspend fun exportAsPDF(
        isProUser: Boolean,
        pageSize: Pair<Int, Int>,
        pageItems: List<PageItem>,
        baseFileName: String,
        destination: ExportDestination,
        textOverlays: List<TextEditorState>,
        imageOverlays: List<ImageEditorState>,
        overlayPageId: String?,
        infiniteExportConfig: InfiniteExportConfig?
    ): Result<List<Uri>> = withContext(Dispatchers.IO) {

        // One document collects every page; it is closed in finally whether writing succeeds or
        // not, so it cannot be used after this call.
        val pdfDocument = PdfDocument()
        return@withContext try {
            pageItems.forEachIndexed { index, pageItem ->
                val bitmap = createPageBitmap(
                    isProUser, pageSize, pageItem,
                    textOverlays, imageOverlays, overlayPageId,
                    infiniteExportConfig
                )
                // Each PDF page takes the bitmap's pixel width and height as its page size and a
                // 1-based page number.
                val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, index + 1).create()
                val page = pdfDocument.startPage(pageInfo)
                // The page is a single full-size raster; text and strokes are not kept as vectors.
                page.canvas.drawBitmap(bitmap, 0f, 0f, null)
                pdfDocument.finishPage(page)
                // Recycling after finishPage frees the pixels before the next page is rendered.
                bitmap.recycle()
            }
            val fileName = "$baseFileName.pdf"
            // Only SHARE writes to the cache; every other destination, GALLERY included, saves the
            // PDF to Documents/Whiteboard.
            val uri = when (destination) {
                ExportDestination.SHARE -> savePdfForSharing(pdfDocument, fileName)
                else -> savePdfToDocuments(pdfDocument, fileName)
            }
            // A null URI comes only from savePdfToDocuments, which catches its own errors; here it
            // becomes a failure with a localized message.
            if (uri != null) {
                if (destination == ExportDestination.SHARE) {
                    shareFiles(listOf(uri), "application/pdf")
                }
                Result.success(listOf(uri))
            } else {
                Result.failure(IOException(context.getString(R.string.failed_get_uri_pdf)))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error exporting PDF: ${e.message}")
            Result.failure(e)
        } finally {
            pdfDocument.close()
        }
    }

    /**
     * Renders one page at pageSize pixels, or hands off entirely to the viewport renderer when an
     * infinite-canvas config is given. The draw order below is the layer order: anything drawn
     * later covers what came before.
     */
    suspend fun createPageBitmap(
        isProUser: Boolean,
        pageSize: Pair<Int, Int>,
        pageItem: PageItem,
        textOverlays: List<TextEditorState>,
        imageOverlays: List<ImageEditorState>,
        overlayPageId: String?,
        infiniteExportConfig: InfiniteExportConfig?
    ): Bitmap = withContext(Dispatchers.IO) {
        if (infiniteExportConfig != null) {
            return@withContext createInfiniteVisibleBitmap(
                isProUser, pageSize, pageItem,
                textOverlays, imageOverlays, overlayPageId,
                infiniteExportConfig
            )
        }

        // A zero or negative dimension is raised to 1, so a page size of (0, 800) yields a 1 x 800
        // bitmap instead of a createBitmap error.
        val widthPx = pageSize.first.coerceAtLeast(1)
        val heightPx = pageSize.second.coerceAtLeast(1)
        val pageRect = RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat())

        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Solid page color first, so transparent areas of later layers show it.
        canvas.drawColor(pageItem.pageBackground.color.toArgb())

        // The background is stretched to the whole page with no aspect-ratio fit, unlike the
        // infinite path.
        loadBackgroundBitmap(pageItem)?.let { background ->
            canvas.drawBitmap(background, null, pageRect, null)
            background.recycle()
        }

        loadTileBitmap(pageItem.pageBackground)?.let { tile ->
            val tileSizePx = (100 * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
            // The tile is resized to 100 dp square, e.g. 275 px at density 2.75, then repeated
            // from the page's top-left corner over the whole page, on top of the background.
            val scaledTile = Bitmap.createScaledBitmap(tile, tileSizePx, tileSizePx, true)
            val tilePaint = Paint().apply {
                isAntiAlias = true
                shader = BitmapShader(scaledTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            }
            canvas.drawRect(pageRect, tilePaint)
            tile.recycle()
            scaledTile.recycle()
        }

        // Locked image overlays go beneath the stored drawing, so strokes can cover them.
        drawOverlaysIfNeeded(
            canvas,
            pageItem.id,
            overlayPageId,
            textOverlays,
            imageOverlays,
            OverlayPhase.LOCKED_UNDER_CANVAS
        )

        // The saved drawing for this page is stretched to the page rect; if none is stored the
        // page shows only background and overlays.
        loadCanvasBitmap(pageItem.id)?.let { drawing ->
            canvas.drawBitmap(drawing, null, pageRect, null)
            drawing.recycle()
        }

        // Text, then unlocked image overlays, go on top of the drawing; unlocked images therefore
        // also cover the text.
        drawOverlaysIfNeeded(
            canvas,
            pageItem.id,
            overlayPageId,
            textOverlays,
            imageOverlays,
            OverlayPhase.FLOATING_OVER_CANVAS
        )

        // The watermark is the last layer, placed in page pixels.
        if (!isProUser) {
            addQRCodeWatermark(canvas, widthPx, heightPx)
        }

        return@withContext bitmap
    }

    /**
     * Render the currently visible viewport of an infinite canvas
     */
    suspend fun createInfiniteVisibleBitmap(
        isProUser: Boolean,
        pageSize: Pair<Int, Int>,
        pageItem: PageItem,
        textOverlays: List<TextEditorState>,
        imageOverlays: List<ImageEditorState>,
        overlayPageId: String?,
        config: InfiniteExportConfig
    ): Bitmap {
        // Output defaults to the viewport's size; pageSize is used only when a viewport side is 1
        // or less, and also stands in for the world size when canvasWorldSize is not positive.
        val logicalWidth = pageSize.first.toFloat().coerceAtLeast(1f)
        val logicalHeight = pageSize.second.toFloat().coerceAtLeast(1f)
        val outputWidth = config.viewportSize.width.takeIf { it > 1f } ?: logicalWidth
        val outputHeight = config.viewportSize.height.takeIf { it > 1f } ?: logicalHeight
        val widthPx = outputWidth.roundToInt().coerceAtLeast(1)
        val heightPx = outputHeight.roundToInt().coerceAtLeast(1)

        // Clamped so a zero or negative scale cannot divide by zero in the mapping below.
        val visibleScale = config.viewportScale.coerceAtLeast(0.01f)
        val visibleOffset = config.viewportOffset
        val worldSize = if (config.canvasWorldSize.width > 0f && config.canvasWorldSize.height > 0f) {
            config.canvasWorldSize
        } else {
            Size(logicalWidth, logicalHeight)
        }
        // Screen and world relate by screen = offset + viewportCenter + (world - worldCenter) *
        // scale, and visibleRect inverts that. Example: a 1000 x 2000 viewport, offset (0, 0),
        // scale 2 and a 4096 x 4096 world give left 1798, right 2298, top 1548 and bottom 2548, a
        // world span half the screen size.
        val viewportCenterX = widthPx / 2f
        val viewportCenterY = heightPx / 2f
        val worldCenterX = worldSize.width / 2f
        val worldCenterY = worldSize.height / 2f
        // Viewport bounds mapped back into world coordinates
        val visibleRect = RectF(
            (0f - visibleOffset.x - viewportCenterX) / visibleScale + worldCenterX,
            (0f - visibleOffset.y - viewportCenterY) / visibleScale + worldCenterY,
            (widthPx.toFloat() - visibleOffset.x - viewportCenterX) / visibleScale + worldCenterX,
            (heightPx.toFloat() - visibleOffset.y - viewportCenterY) / visibleScale + worldCenterY
        )

        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(pageItem.pageBackground.color.toArgb())

        loadBackgroundBitmap(pageItem)?.let { background ->
            val bgWidth = background.width.toFloat()
            val bgHeight = background.height.toFloat()
            // The background is fitted inside the viewport and centered in screen space; it does
            // not pan or zoom with the world. Example: a 1000 x 500 image in an 800 x 800 output
            // scales by 0.8 to 800 x 400, leaving 200 px bars above and below.
            val fitScale = minOf(widthPx / bgWidth, heightPx / bgHeight)
            val scaledWidth = bgWidth * fitScale
            val scaledHeight = bgHeight * fitScale
            val offsetX = (widthPx - scaledWidth) / 2f
            val offsetY = (heightPx - scaledHeight) / 2f
            val destRect = RectF(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight)
            canvas.drawBitmap(
                background,
                Rect(0, 0, background.width, background.height),
                destRect,
                null
            )
            background.recycle()
        }

        loadTileBitmap(pageItem.pageBackground)?.let { tile ->
            val tileSizePx = (100 * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
            val scaledTile = Bitmap.createScaledBitmap(tile, tileSizePx, tileSizePx, true)
            val shader = BitmapShader(scaledTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            val matrix = Matrix().apply {
                // The shader matrix reproduces the canvas transform applied further down, so the
                // tile pattern pans and zooms with the world while the drawn rect still covers the
                // whole screen.
                val originX = visibleOffset.x + viewportCenterX - worldCenterX * visibleScale
                val originY = visibleOffset.y + viewportCenterY - worldCenterY * visibleScale
                // postScale before postTranslate keeps the translation in screen pixels, unscaled.
                postScale(visibleScale, visibleScale)
                postTranslate(originX, originY)
            }
            shader.setLocalMatrix(matrix)
            val tilePaint = Paint().apply {
                isAntiAlias = true
                setShader(shader)
            }
            canvas.drawRect(0f, 0f, widthPx.toFloat(), heightPx.toFloat(), tilePaint)
            tile.recycle()
            scaledTile.recycle()
        }

        // From here to restore, drawing uses world coordinates: overlays and tiles reach the
        // screen through the same formula visibleRect inverts.
        canvas.save()
        canvas.translate(visibleOffset.x + viewportCenterX, visibleOffset.y + viewportCenterY)
        canvas.scale(visibleScale, visibleScale)
        canvas.translate(-worldCenterX, -worldCenterY)

        drawOverlaysIfNeeded(
            canvas,
            pageItem.id,
            overlayPageId,
            textOverlays,
            imageOverlays,
            OverlayPhase.LOCKED_UNDER_CANVAS
        )

        // Stored world tiles take the place of the single canvas bitmap used for fixed pages; only
        // those overlapping visibleRect are loaded.
        drawInfiniteTileLayer(
            canvas = canvas,
            documentId = config.documentId,
            pageId = pageItem.id,
            visibleRect = visibleRect
        )

        drawOverlaysIfNeeded(
            canvas,
            pageItem.id,
            overlayPageId,
            textOverlays,
            imageOverlays,
            OverlayPhase.FLOATING_OVER_CANVAS
        )
        // Restored before the watermark so it is placed in output pixels, not world units.
        canvas.restore()

        if (!isProUser) {
            addQRCodeWatermark(canvas, widthPx, heightPx)
        }

        return bitmap
    }

    /**
     * Draw the stored world tiles that intersect the visible rect
     */
    private suspend fun drawInfiniteTileLayer(
        canvas: Canvas,
        documentId: String,
        pageId: String,
        visibleRect: RectF,
    ) {
        // An empty or inverted rect draws nothing.
        if (visibleRect.width() <= 0f || visibleRect.height() <= 0f) return
        // floor, not truncation, so negative world coordinates map to the right tile: left -100
        // gives index -1 where truncation would give 0. With the earlier example, 1798..2298 and
        // 1548..2548 cover tiles 1 and 2 on both axes.
        val startX = kotlin.math.floor(visibleRect.left / INFINITE_TILE_SIZE_PX).toInt()
        val endX = kotlin.math.floor(visibleRect.right / INFINITE_TILE_SIZE_PX).toInt()
        val startY = kotlin.math.floor(visibleRect.top / INFINITE_TILE_SIZE_PX).toInt()
        val endY = kotlin.math.floor(visibleRect.bottom / INFINITE_TILE_SIZE_PX).toInt()
        if (startY > endY) return

        for (tileY in startY..endY) {
            for (tileX in startX..endX) {
                // The key combines document, page and tile indices; a tile never stored is
                // skipped, so the background shows through there.
                val key = "infinite_tile_${documentId}_${pageId}_${tileX}_$tileY"
                val tileBitmap = persistenceManager.loadImage(key) ?: continue
                // Tile index times 1024 gives the world position of the tile's top-left corner;
                // the bitmap is drawn there at its own pixel size.
                val left = tileX * INFINITE_TILE_SIZE_PX
                val top = tileY * INFINITE_TILE_SIZE_PX
                try {
                    canvas.drawBitmap(tileBitmap, left, top, null)
                } finally {
                    // Recycled in finally so a failed draw still frees the tile's memory.
                    if (!tileBitmap.isRecycled) tileBitmap.recycle()
                }
            }
        }
    }

    companion object {
        /**
         * Side of one stored infinite-canvas tile in world units, used both to pick tiles and to
         * place them.
         */
        private const val INFINITE_TILE_SIZE_PX = 1024f
    }

    /**
     * Draws one overlay layer, and only on the page whose id equals overlayPageId; with a null
     * overlayPageId no page gets overlays. The renderers call it twice per page, once for each
     * OverlayPhase, around the drawing.
     */
    fun drawOverlaysIfNeeded(
        canvas: Canvas,
        pageId: String,
        overlayPageId: String?,
        textOverlays: List<TextEditorState>,
        imageOverlays: List<ImageEditorState>,
        layer: OverlayPhase
    ) {
        if (overlayPageId == null || overlayPageId != pageId) {
            return
        }

        // Lock state alone picks the layer for images: locked under the drawing, unlocked above
        // it; text overlays always go in the upper layer.
        val lockedImageOverlays = imageOverlays.filter { it.isLocked }
        val unlockedImageOverlays = imageOverlays.filter { !it.isLocked }

        when (layer) {
            OverlayPhase.LOCKED_UNDER_CANVAS -> {
                if (lockedImageOverlays.isNotEmpty()) {
                    drawImageOverlays(canvas, lockedImageOverlays)
                }
            }

            OverlayPhase.FLOATING_OVER_CANVAS -> {
                if (textOverlays.isNotEmpty()) {
                    drawTextOverlays(canvas, textOverlays)
                }
                if (unlockedImageOverlays.isNotEmpty()) {
                    drawImageOverlays(canvas, unlockedImageOverlays)
                }
            }
        }
    }

    private fun drawTextOverlays(canvas: Canvas, textOverlays: List<TextEditorState>) {
        val density = context.resources.displayMetrics.density
        // Font size scales with scaledDensity (sp) and box width with density (dp), but the
        // position is used as given, in canvas units.
        val scaledDensity = context.resources.displayMetrics.scaledDensity
        textOverlays.forEach { overlay ->
            if (!overlay.isVisible || overlay.text.isBlank()) return@forEach

            // A scale of zero or below is treated as 1.
            val overlayScale = if (overlay.scale > 0f) overlay.scale else 1f
            // Example: 16 sp at scaledDensity 3 and scale 1.5 gives 72 px; a width of 200 dp at
            // density 3 and the same scale gives a 900 px wrap width.
            val textSizePx = overlay.fontSize.value * scaledDensity * overlayScale
            val textWidthPx = (overlay.width * density * overlayScale).coerceAtLeast(1f)

            val textPaint = TextPaint().apply {
                color = overlay.color.toArgb()
                textSize = textSizePx
                // Only exact Bold and Italic are recognised; any other weight renders as regular.
                val isBold = overlay.fontWeight == FontWeight.Bold
                val isItalic = overlay.fontStyle == FontStyle.Italic
                val style = when {
                    isBold && isItalic -> Typeface.BOLD_ITALIC
                    isBold -> Typeface.BOLD
                    isItalic -> Typeface.ITALIC
                    else -> Typeface.NORMAL
                }
                isAntiAlias = true
                typeface = Typeface.create(Typeface.DEFAULT, style)
            }

            // The layout wraps at textWidthPx truncated to whole pixels and is left-aligned; its
            // height follows from the wrapped lines.
            val staticLayout = StaticLayout.Builder.obtain(
                overlay.text,
                0,
                overlay.text.length,
                textPaint,
                textWidthPx.toInt()
            )
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build()

            canvas.save()
            // Rotation is in degrees about the layout's own center, applied after moving to the
            // overlay's top-left position.
            canvas.translate(overlay.position.x, overlay.position.y)
            canvas.rotate(overlay.rotation, staticLayout.width / 2f, staticLayout.height / 2f)
            staticLayout.draw(canvas)
            canvas.restore()
        }
    }

    private fun drawImageOverlays(
        canvas: Canvas,
        imageOverlays: List<ImageEditorState>
    ) {
        val density = context.resources.displayMetrics.density
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }

        imageOverlays.forEach { overlay ->
            val bitmap = loadOverlayBitmap(overlay) ?: return@forEach
            // A scale at or below zero falls back to 1, and an aspectRatio of 0 to 1, which draws
            // the image square.
            val overlayScale = if (overlay.scale > 0f) overlay.scale else 1f
            // Height is width over aspect ratio. Example: 100 dp at density 2 is 200 px, ratio 2
            // gives 100 px, and position (50, 60) puts the center at (150, 110).
            val baseWidth = (overlay.width * density).coerceAtLeast(1f)
            val ratio = if (overlay.aspectRatio != 0f) overlay.aspectRatio else 1f
            val baseHeight = baseWidth / ratio
            // The center uses the unscaled size, so scaling grows or shrinks the image around that
            // center rather than from its top-left corner.
            val centerX = overlay.position.x + baseWidth / 2f
            val centerY = overlay.position.y + baseHeight / 2f

            canvas.save()
            // Transforms apply in order: move to center, rotate, scale, then shift back by half
            // the base size so the rect below starts at the image's top-left.
            canvas.translate(centerX, centerY)
            canvas.rotate(overlay.rotation)
            canvas.scale(overlayScale, overlayScale)
            canvas.translate(-baseWidth / 2f, -baseHeight / 2f)
            // Horizontal mirror about the image's own center, inside the rotated and scaled frame.
            if (overlay.flipX) canvas.scale(-1f, 1f, baseWidth / 2f, baseHeight / 2f)

            val dest = RectF(0f, 0f, baseWidth, baseHeight)
            canvas.drawBitmap(bitmap, null, dest, paint)
            canvas.restore()

            // Each decoded overlay is recycled after drawing; nothing is cached between overlays
            // or pages.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    private fun loadOverlayBitmap(overlay: ImageEditorState): Bitmap? {
        return try {
            // The elvis fires when the stream cannot be opened or decoding returns null; only then
            // does a Protractor overlay fall back to the bundled drawable. An exception from
            // openInputStream skips that fallback and yields null.
            context.contentResolver.openInputStream(overlay.uri)?.use { input ->
                BitmapFactory.decodeStream(input)
            } ?: if (overlay.overlayTool == ToolType.Protractor) {
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.draw_protractor_big
                )
            } else {
                null
            }
        } catch (e: Exception) {
            // Any failure returns null, so drawImageOverlays just leaves that overlay out.
            Log.e(TAG, "Error loading overlay bitmap: ${e.message}")
            null
        }
    }

    /**
     * Add QR code watermark
     */
    fun addQRCodeWatermark(canvas: Canvas, width: Int, height: Int) {
        try {
            // Load QR code image
            val qrDrawable = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.whiteboardapp_google,
                null
            )

            // A missing drawable skips the watermark without error.
            qrDrawable?.let { drawable ->
                val density = context.resources.displayMetrics.density
                // The drawable is rasterised at 50 dp square, placed 20 px in from the
                // bottom-right corner.
                val qrSize = 50 * density
                val bitmap = drawable.toBitmap(qrSize.roundToInt(), qrSize.roundToInt())

                val padding = 20f
                // Example: density 3 gives 150 px; on a 1080 x 1920 canvas the image lands at
                // (910, 1750).
                val x = width - qrSize - padding
                val y = height - qrSize - padding

                canvas.drawBitmap(bitmap, x, y, null)
                bitmap.recycle()
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed, so the export still succeeds without the watermark.
            Log.e(TAG, "Error adding QR code watermark: ${e.message}")
        }
    }

    /**
     * Load background bitmap from a stored image or a referenced PDF page
     */
    suspend fun loadBackgroundBitmap(pageItem: PageItem): Bitmap? {
        val bg = pageItem.pageBackground
        return when {
            // A stored image name takes precedence over a PDF page reference; with neither there
            // is no background.
            !bg.imageName.isNullOrEmpty() -> {
                persistenceManager.loadImage(bg.imageName!!)
            }
            bg.refPageIndex != null -> {
                // A PDF reference needs non-blank documentId and refFileName; otherwise null is
                // returned without rendering.
                val docId = pageItem.documentId?.takeIf { it.isNotBlank() } ?: return null
                val refFileName = pageItem.refFileName?.takeIf { it.isNotBlank() } ?: return null
                PdfResourceManager.renderPdfPage(
                    context,
                    docId,
                    refFileName,
                    bg.refPageIndex!!,
                    true
                )
            }
            else -> null
        }
    }

    /**
     * Load tile bitmap
     */
    suspend fun loadTileBitmap(pageBackground: PageBackground): Bitmap? {
        // No tile name means no tile layer.
        return if (pageBackground.tileName != null) {
            persistenceManager.loadImage(pageBackground.tileName!!)
        } else null
    }

    /**
     * Load canvas draw bitmap
     */
    suspend fun loadCanvasBitmap(pageId: String): Bitmap? {
        // One drawing image per page, keyed by page id alone.
        val key = "canvas_draw_$pageId"
        return persistenceManager.loadImage(key)
    }

    /**
     * Save image to gallery
     */
    fun saveImageToGallery(bitmap: Bitmap, fileName: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$fileName.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // On API 29+ the entry goes under Pictures/Whiteboard and is marked pending, which
            // hides it from other apps until the bytes are written and IS_PENDING is reset below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Whiteboard")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val resolver = context.contentResolver
        // insert may return null; the method then returns null without writing, and exportAsPNG
        // leaves the page out.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        uri?.let {
            try {
                resolver.openOutputStream(it)?.use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                }
            } catch (e: Exception) {
                // The entry inserted above would stay in the gallery, pending or empty.
                resolver.delete(it, null, null)
                // Rethrown so the export as a whole reports failure.
                throw e
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // values is cleared so the update changes only IS_PENDING and does not resend the
                // name or path.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
        }

        return uri
    }

    /**
     * Save image to documents directory
     */
    fun saveImageToDocuments(bitmap: Bitmap, fileName: String): Uri {
        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            "Whiteboard"
        )
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // An existing file with the same name is truncated and overwritten.
        val file = File(directory, "$fileName.png")
        FileOutputStream(file).use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        }

        // The authority package name plus .fileprovider must be declared with a path covering this
        // folder; otherwise getUriForFile throws and the export fails.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }

    /**
     * Save image to cache for sharing
     */
    fun saveImageForSharing(bitmap: Bitmap, fileName: String): Uri {
        // Files build up in this cache folder; nothing here deletes them after sharing.
        val cacheDir = File(context.cacheDir, "shared_images")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val file = File(cacheDir, "$fileName.png")
        FileOutputStream(file).use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        }

        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }

    /**
     * Save PDF to documents directory
     */
    fun savePdfToDocuments(pdfDocument: PdfDocument, fileName: String): Uri? {
        // Unlike savePdfForSharing, every error here is caught and turned into null.
        return try {
            val directory = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "Whiteboard"
            )
            if (!directory.exists()) {
                directory.mkdirs()
            }

            val file = File(directory, fileName)
            FileOutputStream(file).use { outputStream ->
                pdfDocument.writeTo(outputStream)
            }

            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Save PDF for sharing
     */
    fun savePdfForSharing(pdfDocument: PdfDocument, fileName: String): Uri {
        // Errors propagate to the catch in exportAsPDF.
        val cacheDir = File(context.cacheDir, "shared_pdfs")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val file = File(cacheDir, fileName)
        FileOutputStream(file).use { outputStream ->
            pdfDocument.writeTo(outputStream)
        }

        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }

    /**
     * Share files
     */
    fun shareFiles(uris: List<Uri>, mimeType: String) {
        val intent = Intent().apply {
            // One URI uses ACTION_SEND with a single stream extra; several use
            // ACTION_SEND_MULTIPLE with an ArrayList of URIs, the form that action carries.
            action = if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE

            if (uris.size == 1) {
                putExtra(Intent.EXTRA_STREAM, uris.first())
            } else {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }

            type = mimeType
            // Grants the receiving app read access to the content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooser = Intent.createChooser(intent, context.getString(R.string.share_whiteboard))
        // NEW_TASK is needed because the context may not be an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
