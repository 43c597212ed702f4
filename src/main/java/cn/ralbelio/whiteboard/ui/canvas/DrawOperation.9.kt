package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PathMeasure
import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.toArgb
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

sealed class DrawOperation {

    data class Sector(
        val center: Offset,
        val startAngle: Float,
        val sweepAngle: Float,
        val radius: Float,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        val isDashed: Boolean
    ) : DrawOperation() {

        override fun drawOnAndroidCanvas(canvas: Canvas) {
            // 绘制扇形填充和边框
            val paint = Paint().apply {
                color = this@Sector.color.toArgb()
                this.strokeWidth = this@Sector.strokeWidth
                style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }

            // 应用虚线效果
            if (!filled) {  // 只在非填充模式下应用虚线效果
                // Dashes apply only to the outline mode; a filled sector keeps solid edges.
                paint.applyDashEffect(isDashed, paint.strokeWidth)
            }

            // 创建隐藏半径的画笔（半径用虚线）
            val hiddenPaint = Paint(paint).apply {
                // 将隐藏半径线的宽度设为主线的指定比例
                this.strokeWidth = this@Sector.strokeWidth * hiddenStrokeWidthScale
                // 使用隐藏线的虚线效果
                this.pathEffect = hiddenPathEffect(this.strokeWidth)
                // 将隐藏半径线的透明度设为主线的指定比例
                this.alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
            }

            val rectF = RectF(
                center.x - radius, center.y - radius,
                center.x + radius, center.y + radius
            )

            // 绘制扇形中心点
            drawPointAsCircle(canvas, center.x, center.y, color.toArgb(), minOf(strokeWidth, 10f))

            if (filled) {
                // 填充模式：用Path绘制扇形
                val path = android.graphics.Path()

                // 移动到圆心
                path.moveTo(center.x, center.y)

                // 计算圆弧起点并添加一条线到起点
                val startRad = Math.toRadians(startAngle.toDouble())
                val startX = center.x + radius * cos(startRad).toFloat()
                val startY = center.y + radius * sin(startRad).toFloat()
                // arcTo with forceMoveTo false joins from the current point, so the first radius
                // is drawn before the arc.
                path.lineTo(startX, startY)

                // 添加圆弧
                path.arcTo(rectF, startAngle, sweepAngle, false)

                // 闭合路径（这会回到圆心）
                path.close()

                // 绘制填充效果
                canvas.drawPath(path, paint)
            } else {
                // 非填充模式：绘制线条扇形
                canvas.drawArc(rectF, startAngle, sweepAngle, false, paint)

                // 绘制半径线（从圆心到圆周的两条半径）
                val startRad = Math.toRadians(startAngle.toDouble())
                val startX = center.x + radius * cos(startRad).toFloat()
                val startY = center.y + radius * sin(startRad).toFloat()

                val endRad = Math.toRadians((startAngle + sweepAngle).toDouble())
                val endX = center.x + radius * cos(endRad).toFloat()
                val endY = center.y + radius * sin(endRad).toFloat()

                // 起点与终点重合（整圆）时不画半径线
                if (startX != endX || startY != endY) {
                    // 使用隐藏半径的画笔绘制半径线（虚线）
                    canvas.drawLine(center.x, center.y, startX, startY, hiddenPaint)
                    canvas.drawLine(center.x, center.y, endX, endY, hiddenPaint)
                }
            }
        }
    }

    data class SineCosineWave(
        val start: Offset,
        val end: Offset,
        val amplitude: Float,
        val frequency: Float,
        val isSine: Boolean = true, // true为正弦，false为余弦
        val color: Color,
        val strokeWidth: Float,
        val isDashed: Boolean
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@SineCosineWave.color.toArgb()
                strokeWidth = this@SineCosineWave.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }

            // 应用虚线效果
            paint.applyDashEffect(isDashed, paint.strokeWidth)

            val dx = end.x - start.x
            val dy = end.y - start.y
            val length = sqrt(dx * dx + dy * dy)
            // Zero length would divide by zero below, so nothing is drawn.
            if (length <= 0) return

            val normX = dx / length
            val normY = dy / length
            // The unit direction turned 90° gives the axis along which the amplitude displaces
            // each point.
            val perpX = -normY
            val perpY = normX

            val path = android.graphics.Path()
            path.moveTo(start.x, start.y)

            // The wave always uses 100 segments, whatever its length, so long waves look more
            // angular.
            val steps = 100
            val stepSize = length / steps

            for (i in 1..steps) {
                val pos = i * stepSize
                val baseX = start.x + pos * normX
                val baseY = start.y + pos * normY

                val phase = if (isSine) 0f else 90f
                val relativePos = pos / length
                // A 90° phase turns sine into cosine. Frequency counts whole cycles over the
                // segment: with frequency 2, the point at 25% of the length is at 180°.
                val value = amplitude * sin(Math.toRadians(
                    ((relativePos * frequency * 360f + phase) % 360f).toDouble()
                )).toFloat()

                val offsetX = value * perpX
                val offsetY = value * perpY

                path.lineTo(baseX + offsetX, baseY + offsetY)
            }

            canvas.drawPath(path, paint)
        }
    }

    data class SmoothLineWithArrow(
        val path: Path,
        val color: Color,
        val strokeWidth: Float,
        val isDashed: Boolean,
        val revision: Long = 0L
    ) : DrawOperation() {

        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@SmoothLineWithArrow.color.toArgb()
                strokeWidth = this@SmoothLineWithArrow.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }

            paint.applyDashEffect(isDashed, paint.strokeWidth)

            // Only Compose paths backed by AndroidPath can be drawn; any other Path implementation
            // throws here.
            val androidPath = (path as? AndroidPath)?.internalPath
                ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
            canvas.drawPath(androidPath, paint)

            val pathMeasure = PathMeasure(androidPath, false)
            val pathLength = pathMeasure.length
            // An empty or zero-length path gets no arrowhead.
            if (pathLength > 0) {
                val pos = FloatArray(2)
                val tangent = FloatArray(2)
                // Sampling at the full length gives the end point and the direction of travel
                // there, so the arrow sits at the last point drawn.
                pathMeasure.getPosTan(pathLength, pos, tangent)

                val arrowLength = strokeWidth * 4f
                val arrowAngle = Math.toRadians(30.0)

                val dx = tangent[0].toDouble()
                val dy = tangent[1].toDouble()
                val point = pos

                // 终点处的两条箭头边：切线方向分别旋转±30°后反向
                val x1 = point[0]
                val y1 = point[1]
                // Each arrow side rotates the end tangent by ±30° and then steps backwards from
                // the tip. With strokeWidth 5, each side is 20 px long.
                val x2 = x1 - (dx * cos(arrowAngle) - dy * sin(arrowAngle)).toFloat() * arrowLength
                val y2 = y1 - (dy * cos(arrowAngle) + dx * sin(arrowAngle)).toFloat() * arrowLength
                val x3 = x1 - (dx * cos(arrowAngle) + dy * sin(arrowAngle)).toFloat() * arrowLength
                val y3 = y1 - (dy * cos(arrowAngle) - dx * sin(arrowAngle)).toFloat() * arrowLength

                // The arrowhead drops the dash effect so it stays solid even when the line is
                // dashed.
                val arrowPaint = Paint(paint).apply { pathEffect = null }
                canvas.drawLine(x1, y1, x2, y2, arrowPaint)
                canvas.drawLine(x1, y1, x3, y3, arrowPaint)
            }
        }
    }

}
