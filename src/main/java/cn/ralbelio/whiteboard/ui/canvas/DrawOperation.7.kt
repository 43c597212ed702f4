package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

// This file holds part of the DrawOperation class: its nested shapes (line, line point,
// parabola and parallelogram) and the code that draws each one. The dash helper is declared
// in another part and is used here as:
//   protected fun Paint.applyDashEffect(isDashed: Boolean, strokeWidth: Float)
sealed class DrawOperation {
    /**
     * Each call builds a fresh Paint from the shape's own fields, so no paint state carries
     * between shapes.
     */
    abstract fun drawOnAndroidCanvas(canvas: Canvas)

    data class Line(
        var start: Offset,
        var end: Offset,
        val color: Color,
        val strokeWidth: Float,
        var isDashed: Boolean
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Line.color.toArgb()
                strokeWidth = this@Line.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            paint.applyDashEffect(isDashed, paint.strokeWidth)
            canvas.drawLine(start.x, start.y, end.x, end.y, paint)
        }
    }

    /**
     * Holds two points only. It is not a DrawOperation and cannot be drawn itself.
     */
    data class LinePoint(var start: Offset, var end: Offset)

    // 平行四边形
    data class Parallelogram(
        val topLeft: Offset,
        val width: Float,
        val height: Float,
        val skew: Float,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        val isDashed: Boolean
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Parallelogram.color.toArgb()
                strokeWidth = this@Parallelogram.strokeWidth
                style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            // Dashing applies only to outlines. A filled shape keeps a solid edge.
            if (!filled) {
                paint.applyDashEffect(isDashed, paint.strokeWidth)
            }
            // Horizontal shift of the top edge relative to the bottom edge
            val skewOffset = height * skew
            val path = Path()
            path.moveTo(topLeft.x + skewOffset, topLeft.y)
            path.lineTo(topLeft.x + width + skewOffset, topLeft.y)
            path.lineTo(topLeft.x + width, topLeft.y + height)
            path.lineTo(topLeft.x, topLeft.y + height)
            path.close()
            canvas.drawPath(path, paint)
        }
    }

    data class Parabola(
        val start: Offset,
        val vertex: Offset,
        val color: Color,
        val strokeWidth: Float,
        val isDashed: Boolean
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Parabola.color.toArgb()
                strokeWidth = this@Parabola.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            paint.applyDashEffect(isDashed, paint.strokeWidth)

            val x0 = vertex.x
            val y0 = vertex.y
            // Float division, so a start level with the vertex (start.x == x0) gives Infinity or
            // NaN here and the curve points are not finite. Example: vertex (100, 50), start (80,
            // 90) gives 40 / 400 = 0.1.
            val amplitude = (start.y - y0) / ((start.x - x0) * (start.x - x0))
            // 通过顶点和起始点得到一个对称点，用于确定抛物线结束点
            // mid = x0 - (start.x - x0) = 2 * x0 - start.x
            val endMirrorX = 2 * x0 - start.x
            val path = Path()
            path.moveTo(start.x, start.y)
            val numSteps = 100
            // A negative step when start is right of the vertex. With 100 steps the last point
            // lands on endMirrorX at start.y, apart from float drift from the repeated additions.
            val stepX = (endMirrorX - start.x) / numSteps
            var currentX = start.x
            for (i in 1..numSteps) {
                currentX += stepX
                val currentY = amplitude * (currentX - x0) * (currentX - x0) + y0
                path.lineTo(currentX, currentY)
            }
            canvas.drawPath(path, paint)
        }
    }

}
