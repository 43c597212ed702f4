package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

// Shape operations (Cylinder, DoubleArrow and DrawPolyline) and how each one draws itself onto an Android canvas.
sealed class DrawOperation {

    data class Cylinder(
        val baseCenter: Offset,
        val radius: Float,
        val height: Float,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        val isDashed: Boolean = false,
        val viewFromTop: Boolean = true
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Cylinder.color.toArgb()
                strokeWidth = this@Cylinder.strokeWidth
                style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
                applyDashEffect(isDashed, this.strokeWidth)
            }
            val hiddenPaint = Paint(paint).apply {
                strokeWidth = this@Cylinder.strokeWidth * hiddenStrokeWidthScale
                pathEffect = hiddenPathEffect(strokeWidth)
                // Alpha is scaled by the same factor as the stroke width and truncated to an int.
                alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
            }

            // Ellipse semi-major axis follows X; minor axis follows Y.
            val ellipseMinorRadius = radius * 0.5f
            // Screen Y grows downward, so the top sits height pixels above the base.
            val topCenter = Offset(baseCenter.x, baseCenter.y - height)

            // Bounding box of the ellipse; for radius 40 it is 80 wide and 40 tall.
            val baseRect = RectF(
                baseCenter.x - radius,
                baseCenter.y - ellipseMinorRadius,
                baseCenter.x + radius,
                baseCenter.y + ellipseMinorRadius
            )
            val topRect = RectF(
                topCenter.x - radius,
                topCenter.y - ellipseMinorRadius,
                topCenter.x + radius,
                topCenter.y + ellipseMinorRadius
            )

            if (viewFromTop) {
                // Front half (0..180) of the base ellipse is visible; its back half (180..360) is drawn as hidden.
                canvas.drawArc(baseRect, 0f, 180f, false, paint)
                // The side lines join the leftmost and rightmost points of the two ellipses.
                canvas.drawLine(baseCenter.x - radius, baseCenter.y, topCenter.x - radius, topCenter.y, paint)
                canvas.drawLine(baseCenter.x + radius, baseCenter.y, topCenter.x + radius, topCenter.y, paint)
                canvas.drawOval(topRect, paint)
                // The hidden half is drawn last, over the other strokes.
                canvas.drawArc(baseRect, 180f, 180f, false, hiddenPaint)
            } else {
                // Front half (0..180) of the top ellipse is visible; its back half (180..360) is drawn as hidden.
                canvas.drawArc(topRect, 0f, 180f, false, paint)
                canvas.drawLine(baseCenter.x - radius, baseCenter.y, topCenter.x - radius, topCenter.y, paint)
                canvas.drawLine(baseCenter.x + radius, baseCenter.y, topCenter.x + radius, topCenter.y, paint)
                canvas.drawOval(baseRect, paint)
                canvas.drawArc(topRect, 180f, 180f, false, hiddenPaint)
            }
        }
    }



    data class DoubleArrow(
        val start: Offset,
        val end: Offset,
        val color: Color,
        val strokeWidth: Float,
        val isDashed: Boolean
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@DoubleArrow.color.toArgb()
                strokeWidth = this@DoubleArrow.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
                applyDashEffect(isDashed, this.strokeWidth)
            }
            canvas.drawLine(start.x, start.y, end.x, end.y, paint)
            
            val dx = end.x - start.x
            val dy = end.y - start.y
            val len = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
            // A zero-length arrow has no direction, so the heads are skipped; this also avoids
            // dividing by zero below. The shaft is still drawn.
            if (len > 0) {
                // Head size grows with the stroke; for a stroke width of 5 each barb is 20 px
                // long.
                val arrowLen = strokeWidth * 4
                // 30 degrees each side of the shaft.
                val angle = Math.PI / 6
                val ux = dx / len
                val uy = dy / len
                // (vx, vy) is the unit normal of the shaft. Each barb is the head direction
                // rotated by plus or minus angle: dir * cos + normal * sin.
                val vx = -uy
                val vy = ux
                
                fun drawArrow(x: Float, y: Float, dirX: Float, dirY: Float) {
                    // Copy of the shaft paint with the path effect cleared, so the arrowheads stay
                    // solid when the shaft is dashed and the shaft paint keeps its dash.
                    val arrowPaint = Paint(paint).apply { pathEffect = null }
                    canvas.drawLine(
                        x, y,
                        x + ((dirX * Math.cos(angle) + vx * Math.sin(angle)).toFloat() * arrowLen),
                        y + ((dirY * Math.cos(angle) + vy * Math.sin(angle)).toFloat() * arrowLen),
                        arrowPaint
                    )
                    canvas.drawLine(
                        x, y,
                        x + ((dirX * Math.cos(angle) - vx * Math.sin(angle)).toFloat() * arrowLen),
                        y + ((dirY * Math.cos(angle) - vy * Math.sin(angle)).toFloat() * arrowLen),
                        arrowPaint
                    )
                }
                
                drawArrow(start.x, start.y, ux.toFloat(), uy.toFloat())
                // The end head uses the reversed direction so both heads point outward.
                drawArrow(end.x, end.y, -ux.toFloat(), -uy.toFloat())
            }
        }
    }
    
    data class DrawPolyline(
        val start: Offset,
        val end: Offset,
        val color: Color,
        val strokeWidth: Float,
        var isDashed: Boolean,
        var previousLine: LinePoint?,
        var showAngle: Boolean = false,
        var toolType: ToolType
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@DrawPolyline.color.toArgb()
                strokeWidth = this@DrawPolyline.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
                applyDashEffect(isDashed, this.strokeWidth)
            }
            
            canvas.drawLine(start.x, start.y, end.x, end.y, paint)
            
            // For the Triangle tool, a line joins the previous segment's start to this end,
            // closing the shape. Nothing extra is drawn when previousLine is null.
            if (toolType == ToolType.Triangle) {
                previousLine?.let {
                    canvas.drawLine(it.start.x, it.start.y, end.x, end.y, paint)
                }
            }
        }
    }

}
