package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PathEffect
import android.graphics.RectF
import android.text.TextPaint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

sealed class DrawOperation {
    /**
     * Dash pattern is 3w on and 2w off, so a 4 px stroke gives 12 on and 8 off. When not dashed,
     * any existing pathEffect is left untouched.
     */
    protected fun Paint.applyDashEffect(isDashed: Boolean, strokeWidth: Float) {
        if (isDashed) {
            pathEffect = DashPathEffect(floatArrayOf(3 * strokeWidth, 2 * strokeWidth), 0f)
        }
    }

    val hiddenStrokeWidthScale = 0.6f
    
    /**
     * A null filled dashes on isDashed alone. A filled shape is never dashed. Dashes are 2w on and
     * 2w off.
     */
    fun pathEffect(isDashed: Boolean, filled: Boolean?, strokeWidth: Float): PathEffect? {
        return if (filled == null) {
            if (isDashed) DashPathEffect(floatArrayOf(2 * strokeWidth, 2 * strokeWidth), 0f)
            else null
        } else if (isDashed && !filled) {
            DashPathEffect(floatArrayOf(2 * strokeWidth, 2 * strokeWidth), 0f)
        } else null
    }
    
    fun hiddenPathEffect(strokeWidth: Float): PathEffect {
        return DashPathEffect(floatArrayOf(2 * strokeWidth, 2 * strokeWidth), 0f)
    }
    
    /**
     * Returns the unsigned angle at vertex in degrees, 0..180. If either arm has zero length,
     * cosTheta falls back to 0, so the result is 90.
     */
    fun calculateAngle(point1: Offset, vertex: Offset, point2: Offset): Float {
        val v1x = point1.x - vertex.x
        val v1y = point1.y - vertex.y
        val v2x = point2.x - vertex.x
        val v2y = point2.y - vertex.y
        
        val dot = v1x * v2x + v1y * v2y
        val mag1 = kotlin.math.sqrt((v1x * v1x + v1y * v1y).toDouble()).toFloat()
        val mag2 = kotlin.math.sqrt((v2x * v2x + v2y * v2y).toDouble()).toFloat()
        
        val cosTheta = if (mag1 > 0f && mag2 > 0f) {
            (dot / (mag1 * mag2)).coerceIn(-1f, 1f)
        } else {
            0f
        }
        
        return Math.toDegrees(kotlin.math.acos(cosTheta).toDouble()).toFloat()
    }
    
    fun drawPointAsCircle(
        canvas: Canvas,
        x: Float,
        y: Float,
        color: Int,
        size: Float
    ) {
        val paint = Paint().apply {
            this.color = color
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawCircle(x, y, size, paint)
    }
    
    fun drawAngleArc(
        canvas: Canvas,
        point1: Offset,
        vertex: Offset,
        point2: Offset,
        angle: Float,
        linePaint: Paint,
        textPaint: Paint
    ) {
        val v1x = point1.x - vertex.x
        val v1y = point1.y - vertex.y
        val v2x = point2.x - vertex.x
        val v2y = point2.y - vertex.y
        
        val mag1 = kotlin.math.sqrt((v1x * v1x + v1y * v1y).toDouble()).toFloat()
        val mag2 = kotlin.math.sqrt((v2x * v2x + v2y * v2y).toDouble()).toFloat()
        
        // Nothing is drawn when either arm has zero length, which also avoids a zero-sized arc
        // rect.
        if (mag1 > 0f && mag2 > 0f) {
            // Radius is 20% of the shorter arm, so the arc stays inside both arms. Arms of 100 and
            // 50 give radius 10, and the label sits 20 from the vertex.
            val radius = kotlin.math.min(mag1, mag2) * 0.2f
            
            // Canvas y grows downward, so this angle and the arc sweep run clockwise on screen
            // from the point1 arm.
            val startAngle = Math.toDegrees(kotlin.math.atan2(v1y, v1x).toDouble()).toFloat()
            
            val hiddenPaint = Paint(linePaint).apply {
                style = Paint.Style.STROKE
                strokeWidth = linePaint.strokeWidth * hiddenStrokeWidthScale
            }
            canvas.drawArc(
                RectF(vertex.x - radius, vertex.y - radius, vertex.x + radius, vertex.y + radius),
                startAngle,
                angle,
                false,
                hiddenPaint
            )
            
            val midAngle = startAngle + angle / 2
            val midAngleRad = Math.toRadians(midAngle.toDouble())
            val textDistance = radius * 2f
            val textX = vertex.x + textDistance * kotlin.math.cos(midAngleRad).toFloat()
            // Adding a third of the text size moves the baseline down, so the label sits roughly
            // centred on the bisector.
            val textY = vertex.y + textDistance * kotlin.math.sin(midAngleRad).toFloat() + textPaint.textSize / 3
            
            canvas.drawText("${"%.1f".format(angle)}°", textX, textY, textPaint)
        }
    }

    abstract fun drawOnAndroidCanvas(canvas: Canvas)

    data class Arrow(
        val start: Offset,
        val end: Offset,
        val color: Color,
        val strokeWidth: Float,
        var isDashed: Boolean
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Arrow.color.toArgb()
                strokeWidth = this@Arrow.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            paint.applyDashEffect(isDashed, paint.strokeWidth)

            canvas.drawLine(start.x, start.y, end.x, end.y, paint)

            val dx = end.x - start.x
            val dy = end.y - start.y
            val length = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
            // A zero-length arrow gets no head, which avoids dividing by zero when normalising.
            if (length > 0f) {
                val arrowLength = strokeWidth * 4
                val angle = Math.toRadians(30.0)
                
                val ux = dx / length
                val uy = dy / length
                
                // Two head strokes, each rotated 30° off the shaft direction
                val x1 = end.x - arrowLength * (ux * cos(angle) - uy * sin(angle)).toFloat()
                val y1 = end.y - arrowLength * (uy * cos(angle) + ux * sin(angle)).toFloat()
                val x2 = end.x - arrowLength * (ux * cos(angle) + uy * sin(angle)).toFloat()
                val y2 = end.y - arrowLength * (uy * cos(angle) - ux * sin(angle)).toFloat()

                val arrowPaint = Paint(paint).apply {
                    // The head copies the shaft paint but drops the dash, so it stays solid on a
                    // dashed shaft.
                    pathEffect = null
                }
                canvas.drawLine(end.x, end.y, x1, y1, arrowPaint)
                canvas.drawLine(end.x, end.y, x2, y2, arrowPaint)
            }
        }
    }

    data class CartesianCoordinateSystem(
        val topLeft: Offset,
        val bottomRight: Offset,
        val color: Color,
        val strokeWidth: Float,
        val isDashed: Boolean,
        val gridEnabled: Boolean = true,
        val axisLabelsEnabled: Boolean = true,
        val unitSize: Float = 50f
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@CartesianCoordinateSystem.color.toArgb()
                strokeWidth = this@CartesianCoordinateSystem.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            paint.applyDashEffect(isDashed, paint.strokeWidth)
            
            val width = bottomRight.x - topLeft.x
            val height = bottomRight.y - topLeft.y
            val originX = topLeft.x + width / 2
            val originY = topLeft.y + height / 2
            
            val pixelSize = unitSize
            
            // unitSize must be positive. The tick count is truncated, then halved toward zero, so
            // the range stays symmetric and inside the box. Width 525 with unit 50 gives 10 units,
            // so i runs -5..5.
            val xStart = -(width / pixelSize).toInt() / 2
            val xEnd = (width / pixelSize).toInt() / 2
            val yStart = -(height / pixelSize).toInt() / 2
            val yEnd = (height / pixelSize).toInt() / 2
            
            if (gridEnabled) {
                val gridPaint = Paint(paint).apply {
                    // The grid uses 30% of the axis alpha (255 becomes 76) and half the stroke
                    // width. It also inherits the axis dash.
                    alpha = (paint.alpha * 0.3f).toInt()
                    strokeWidth = this@CartesianCoordinateSystem.strokeWidth * 0.5f
                }
                for (i in xStart..xEnd) {
                    val x = originX + i * pixelSize
                    canvas.drawLine(x, topLeft.y, x, bottomRight.y, gridPaint)
                }
                for (i in yStart..yEnd) {
                    val y = originY + i * pixelSize
                    canvas.drawLine(topLeft.x, y, bottomRight.x, y, gridPaint)
                }
            }
            
            canvas.drawLine(topLeft.x, originY, bottomRight.x, originY, paint)
            canvas.drawLine(originX, topLeft.y, originX, bottomRight.y, paint)
            
            val arrowLength = this@CartesianCoordinateSystem.strokeWidth * 4
            val angle = Math.toRadians(30.0)
            
            // Arrowheads mark +X at the right edge and +Y at the top edge.
            canvas.drawLine(bottomRight.x, originY, bottomRight.x - arrowLength * cos(angle).toFloat(), originY - arrowLength * sin(angle).toFloat(), paint)
            canvas.drawLine(bottomRight.x, originY, bottomRight.x - arrowLength * cos(angle).toFloat(), originY + arrowLength * sin(angle).toFloat(), paint)
            
            canvas.drawLine(originX, topLeft.y, originX - arrowLength * sin(angle).toFloat(), topLeft.y + arrowLength * cos(angle).toFloat(), paint)
            canvas.drawLine(originX, topLeft.y, originX + arrowLength * sin(angle).toFloat(), topLeft.y + arrowLength * cos(angle).toFloat(), paint)
            
            if (axisLabelsEnabled) {
                val textPaint = TextPaint().apply {
                    color = this@CartesianCoordinateSystem.color.toArgb()
                    textSize = this@CartesianCoordinateSystem.strokeWidth * 3
                    isAntiAlias = true
                    textAlign = Paint.Align.CENTER
                }
                
                val tickLength = this@CartesianCoordinateSystem.strokeWidth * 2
                for (i in xStart..xEnd) {
                    // Index 0 gets no tick, because the origin is labelled "O".
                    if (i != 0) {
                        val x = originX + i * pixelSize
                        canvas.drawLine(x, originY - tickLength / 2, x, originY + tickLength / 2, paint)
                        canvas.drawText("$i", x, originY + tickLength * 2 + textPaint.textSize / 2, textPaint)
                    }
                }
                
                for (i in yStart..yEnd) {
                    if (i != 0) {
                        val y = originY + i * pixelSize
                        canvas.drawLine(originX - tickLength / 2, y, originX + tickLength / 2, y, paint)
                        // Labels are negated because screen y grows downward, so positive i lies
                        // below the origin and shows as negative.
                        canvas.drawText("${-i}", originX - tickLength * 2 - textPaint.textSize / 2, y + textPaint.textSize / 3, textPaint)
                    }
                }
                
                canvas.drawText("O", originX - tickLength * 2 - textPaint.textSize / 2, originY + textPaint.textSize, textPaint)
                canvas.drawText("X", bottomRight.x - textPaint.textSize, originY + textPaint.textSize * 2, textPaint)
                canvas.drawText("Y", originX + textPaint.textSize, topLeft.y + textPaint.textSize, textPaint)
            }
        }
    }

}
