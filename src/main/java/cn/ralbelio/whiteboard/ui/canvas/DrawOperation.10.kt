package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.toArgb

sealed class DrawOperation {
    /**
     * 笔画绘制操作
     * @param path 笔画路径
     * @param color 画笔颜色
     * @param strokeWidth 画笔宽度
     * @param isDashed 是否为虚线样式
     * @param firstPoint 路径起点（用于单点绘制）
     * @param revision 路径更新版本号
     */
    data class StrokePath(
        val path: Path,
        val color: Color,
        val strokeWidth: Float,
        var isDashed: Boolean,
        val firstPoint: Offset,
        val revision: Long = 0L
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@StrokePath.color.toArgb()
                strokeWidth = this@StrokePath.strokeWidth
                this.style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
                applyDashEffect(this@StrokePath.isDashed, strokeWidth)
            }
            val androidPath = path.asAndroidPath()
            val bounds = android.graphics.RectF()
            androidPath.computeBounds(bounds, true)
            // A path whose bounds stay within 0.5 px both ways counts as a single tap. It is drawn
            // as a filled circle at firstPoint rather than stroked.
            val isDot = bounds.width() <= 0.5f && bounds.height() <= 0.5f
            if (isDot) {
                // Half the stroke width, never below 1 px. For example, width 6 gives radius 3,
                // and width 1 gives 0.5, raised to 1.
                val radius = (strokeWidth / 2f).coerceAtLeast(1f)
                // The dot copies the stroke paint but fills it and drops the dash effect, so a tap
                // always shows a solid dot even when isDashed is set.
                val dotPaint = Paint(paint).apply {
                    style = Paint.Style.FILL
                    pathEffect = null
                }
                canvas.drawCircle(firstPoint.x, firstPoint.y, radius, dotPaint)
                return
            }
            canvas.drawPath(androidPath, paint)
        }
    }

    /**
     * 矩形绘制操作
     * @param topLeft 矩形左上角
     * @param sideLength 边长
     * @param color 画笔颜色
     * @param strokeWidth 画笔宽度
     * @param filled 是否充实模式
     * @param isDashed 是否为虚线样式（非充实模式时生效）
     */
    data class Square(
        val topLeft: Offset,
        val sideLength: Float,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        val isDashed: Boolean
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Square.color.toArgb()
                strokeWidth = this@Square.strokeWidth
                // FILL_AND_STROKE also strokes the edge, so a filled square spreads half the
                // stroke width past each side.
                this.style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            val right = topLeft.x + sideLength
            val bottom = topLeft.y + sideLength
            // Dashing applies only to the outline; a filled square ignores isDashed.
            if (!filled) {
                paint.applyDashEffect(isDashed, paint.strokeWidth)
            }
            canvas.drawRect(topLeft.x, topLeft.y, right, bottom, paint)
        }
    }

    /**
     * 球体绘制操作
     * @param center 球心
     * @param radius 半径
     * @param color 画笔颜色
     * @param strokeWidth 画笔宽度
     * @param filled 是否充实模式
     * @param isDashed 是否为虚线样式
     */
    data class Sphere(
        val center: Offset,
        val radius: Float,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        val isDashed: Boolean = false
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Sphere.color.toArgb()
                strokeWidth = this@Sphere.strokeWidth
                this.style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
                applyDashEffect(this@Sphere.isDashed, strokeWidth)
            }
            // Paint for the back half of the equator, drawn as a hidden line
            val hiddenPaint = Paint(paint).apply {
                strokeWidth = this@Sphere.strokeWidth * hiddenStrokeWidthScale
                pathEffect = hiddenPathEffect(strokeWidth)
            }
            canvas.drawOval(
                RectF(
                    center.x - radius,
                    center.y - radius,
                    center.x + radius,
                    center.y + radius
                ),
                paint
            )
            // The equator is a flattened ellipse of the full width and half the height. For
            // example, radius 40 gives bounds 80 wide and 40 tall, centred on the sphere.
            val arcBounds = RectF(
                center.x - radius,
                center.y - radius * 0.5f,
                center.x + radius,
                center.y + radius * 0.5f
            )
            // With y growing downward, a 0° to 180° sweep from the right edge covers the lower,
            // front half of the equator, drawn with the normal paint.
            canvas.drawArc(
                arcBounds,
                0f,
                180f,
                false,
                paint
            )
            // The 180° to 360° sweep covers the upper, back half and uses hiddenPaint.
            canvas.drawArc(
                arcBounds,
                180f,
                180f,
                false,
                hiddenPaint
            )
        }
    }

    /**
     * 在 Android 原生 Canvas 上绘制该操作
     */
    abstract fun drawOnAndroidCanvas(canvas: Canvas)
}
