/*
 * Draws a whiteboard background as stacked layers: a solid colour, an optional bitmap fitted
 * inside, and an optional repeating tile pattern on top. The tile bitmap is first resized to a 100
 * dp square and remembered, so that copy is rebuilt only when the source bitmap or pixel size
 * changes. In fixed mode the box keeps the given aspect ratio, and a Compose image brush repeats
 * the tiles from the box's top-left. In infinite-canvas mode the box takes the caller's size, and
 * an Android shader draws the tiles with a matrix built from the viewport scale and offset, so the
 * pattern pans and zooms with the content.
 */
package cn.ralbelio.whiteboard.ui.background

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** 背景区组件 */
@Composable
fun BackgroundUI(
    backgroundColor: Color,
    backgroundBitmap: Bitmap?,
    tileBitmap: Bitmap?,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 1f,
    isInfiniteCanvas: Boolean = false,
    viewportScale: Float = 1f,
    viewportOffset: Offset = Offset.Zero,
    viewportSize: Size = Size.Zero,
    canvasWorldSize: Size = Size.Zero
) {
    // Only the fixed canvas is locked to aspectRatio, while the infinite canvas fills whatever
    // space the caller's modifier gives it.
    val sizedModifier =
            if (isInfiniteCanvas) {
                modifier
            } else {
                modifier.aspectRatio(aspectRatio)
            }

    Box(modifier = sizedModifier, contentAlignment = Alignment.TopStart) {
        // This is drawn first, so areas left uncovered by the fitted image or by transparent tile
        // pixels show this colour.
        Box(
            modifier = Modifier.fillMaxSize().align(Alignment.Center).background(backgroundColor)
        )

        if (backgroundBitmap != null) {
            // ContentScale.Fit keeps the whole image visible without cropping, so colour bands can
            // show when its shape differs from the box.
            Image(
                bitmap = backgroundBitmap.asImageBitmap(),
                contentDescription = "Background Image",
                modifier = Modifier.fillMaxSize().align(Alignment.Center),
                contentScale = ContentScale.Fit
            )
        }

        if (tileBitmap != null) {
            val density = LocalDensity.current
            // This is the tile edge in pixels, for example 275 px at density 2.75.
            val sizePx = with(density) { 100.dp.toPx() }
            // Both sides get the same length, so a non-square tile is stretched into a square.
            val scaledTileBitmap =
                    remember(tileBitmap, sizePx) {
                        Bitmap.createScaledBitmap(tileBitmap, sizePx.toInt(), sizePx.toInt(), true)
                    }

            if (isInfiniteCanvas) {
                Canvas(modifier = Modifier.fillMaxSize().align(Alignment.Center)) {
                    // The clamp keeps the scale positive, so the shader matrix never shrinks tiles
                    // to zero size.
                    val safeScale = viewportScale.coerceAtLeast(0.01f)
                    // 每个轴单独回退到画布尺寸
                    val viewWidth =
                            if (viewportSize.width > 0f) viewportSize.width else size.width
                    val viewHeight =
                            if (viewportSize.height > 0f) viewportSize.height else size.height
                    // Without a world size the view centre is used, and the two centre terms then
                    // cancel in the translation below.
                    val worldCenterX =
                            if (canvasWorldSize.width > 0f) canvasWorldSize.width / 2f else viewWidth / 2f
                    val worldCenterY =
                            if (canvasWorldSize.height > 0f) canvasWorldSize.height / 2f else viewHeight / 2f
                    val viewCenterX = viewWidth / 2f
                    val viewCenterY = viewHeight / 2f
                    // 平移矩阵：将背景瓦片采样原点对齐到“世界坐标(0,0)”在当前视口中的屏幕位置。
                    val translateX = viewportOffset.x + viewCenterX - (worldCenterX * safeScale)
                    val translateY = viewportOffset.y + viewCenterY - (worldCenterY * safeScale)
                    // The shader, matrix and paint are created anew on every draw pass of this
                    // Canvas.
                    val shader =
                            BitmapShader(
                                    scaledTileBitmap,
                                    Shader.TileMode.REPEAT,
                                    Shader.TileMode.REPEAT
                            )
                    // Scaling comes before translation, so a 100 px tile appears as 50 px at scale
                    // 0.5, and the shift stays in screen pixels.
                    val matrix = Matrix().apply {
                        postScale(safeScale, safeScale)
                        postTranslate(translateX, translateY)
                    }
                    shader.setLocalMatrix(matrix)
                    val paint = Paint().apply {
                        isAntiAlias = true
                        this.shader = shader
                    }
                    // The native canvas is used because the shader and paint are android.graphics
                    // objects, and a full-size rect lets REPEAT cover the whole area.
                    drawContext.canvas.nativeCanvas
                        .drawRect(0f, 0f, size.width, size.height, paint)
                }
            } else {
                // This mode ignores all viewport parameters, so tiles stay at their scaled 100 dp
                // size.
                val imageBitmap =
                        remember(scaledTileBitmap) { scaledTileBitmap.asImageBitmap() }
                val brush =
                        ShaderBrush(
                                ImageShader(
                                        image = imageBitmap,
                                        tileModeX = TileMode.Repeated,
                                        tileModeY = TileMode.Repeated
                                )
                        )
                Box(
                    modifier =
                        Modifier.fillMaxSize()
                            .align(Alignment.Center)
                            .background(brush = brush, alpha = 1f)
                )
            }
        }
    }
}
