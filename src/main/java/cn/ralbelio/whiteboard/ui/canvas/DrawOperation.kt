/*
 * Represents every shape the whiteboard can draw as a case of one sealed class. Each case holds
 * its geometry in canvas coordinates plus colour, width and dash flags, and paints itself in
 * drawOnAndroidCanvas. Each draw call builds fresh Paint objects from those fields, converting
 * Compose colours with toArgb, so no paint state carries over between calls or between operations.
 * The base class supplies shared helpers: dash effects scaled by stroke width, an angle measure
 * with its labelled arc, and a filled dot. Most solid shapes pair a main paint with a copy scaled
 * by hiddenStrokeWidthScale and given a short dash, which they use for edges that lie behind the
 * body.
 */
package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Canvas as AndroidCanvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path as AndroidPath
import android.graphics.PathEffect
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.toArgb
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 绘制操作，封装了一次绘制动作的全部参数。
 * 抽象基类设计：所有绘制主体为密封子类，每个子类实现 drawOnAndroidCanvas 自渲染。
 *
 * Every case draws itself straight onto an android.graphics.Canvas, in the coordinates it stores.
 */
sealed class DrawOperation {
    /**
     * Dashes scale with width: each dash is 3× the given width and each gap 2×, starting at phase
     * 0, so width 4 gives 12 px dashes and 8 px gaps. When isDashed is false the paint's existing
     * path effect is left alone. For the freshly built paints in this class, that means a solid
     * line.
     */
    protected fun Paint.applyDashEffect(isDashed: Boolean, strokeWidth: Float) {
        if (isDashed) {
            pathEffect = DashPathEffect(floatArrayOf(3 * strokeWidth, 2 * strokeWidth), 0f)
        }
    }

    /**
     * The JvmName is required because a member extension on Paint compiles to a JVM method whose
     * first parameter is the receiver, which gives it the same signature as this wrapper. The
     * rename lets both exist. Inside a Paint apply block, a two-argument call resolves to the
     * extension and a three-argument call to this wrapper.
     */
    @JvmName("applyDashEffectTo")
    protected fun applyDashEffect(paint: Paint, isDashed: Boolean, strokeWidth: Float) {
        paint.applyDashEffect(isDashed, strokeWidth)
    }

    /**
     * Shared factor for hidden lines. It always scales their stroke width, several shapes also use
     * it to scale their alpha, and the pyramids use it for the alpha of their face fills. With
     * width 5 and full alpha 255, a hidden line is 3 px wide at alpha 153.
     */
    val hiddenStrokeWidthScale = 0.6f
    
    /**
     * Picks a 2×/2× dash from the dashed flag and the nullable filled flag. Null means the shape
     * has no fill option, so the dash follows isDashed alone. False behaves the same way. True
     * always yields null, so a filled shape gets no dash. Width 3 gives 6 px on and 6 px off.
     */
    fun pathEffect(isDashed: Boolean, filled: Boolean?, strokeWidth: Float): PathEffect? {
        return if (filled == null) {
            if (isDashed) DashPathEffect(floatArrayOf(2 * strokeWidth, 2 * strokeWidth), 0f)
            else null
        } else if (isDashed && !filled) {
            DashPathEffect(floatArrayOf(2 * strokeWidth, 2 * strokeWidth), 0f)
        } else null
    }
    
    /**
     * Hidden edges are always dashed, whatever isDashed says. Callers pass the already scaled
     * hidden width, so a main width of 5 becomes 3 and the pattern becomes 6 px on, 6 px off.
     */
    fun hiddenPathEffect(strokeWidth: Float): PathEffect {
        return DashPathEffect(floatArrayOf(2 * strokeWidth, 2 * strokeWidth), 0f)
    }
    
    /**
     * Returns the unsigned angle at vertex between the arms to point1 and point2, in degrees from
     * 0 to 180, using the dot product and acos. For (1,0), (0,0), (0,1) the dot is 0, so acos
     * gives 90. For (2,0), (0,0), (-3,0) the cosine is -6/6 = -1, giving 180. The direction of
     * turn is not kept, so the result cannot tell clockwise from counter-clockwise.
     */
    fun calculateAngle(point1: Offset, vertex: Offset, point2: Offset): Float {
        val v1x = point1.x - vertex.x
        val v1y = point1.y - vertex.y
        val v2x = point2.x - vertex.x
        val v2y = point2.y - vertex.y
        
        val dot = v1x * v2x + v1y * v2y
        val mag1 = kotlin.math.sqrt((v1x * v1x + v1y * v1y).toDouble()).toFloat()
        val mag2 = kotlin.math.sqrt((v2x * v2x + v2y * v2y).toDouble()).toFloat()
        
        // Float rounding can push the ratio slightly past ±1, where acos would return NaN. The
        // clamp keeps it inside the valid range.
        val cosTheta = if (mag1 > 0f && mag2 > 0f) {
            (dot / (mag1 * mag2)).coerceIn(-1f, 1f)
        } else {
            // If either arm has zero length, the cosine is taken as 0, so a degenerate angle
            // reports 90 degrees instead of NaN.
            0f
        }
        
        return Math.toDegrees(kotlin.math.acos(cosTheta).toDouble()).toFloat()
    }
    
    /**
     * Draws a filled, anti-aliased disc. size is the radius in canvas units, not a diameter.
     */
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
    
    /**
     * Marks an angle at vertex with a small arc and a one-decimal degree label. The arc starts on
     * the arm toward point1 and sweeps by angle degrees. On Android's y-down canvas a positive
     * sweep turns clockwise on screen, so the arc lands on the point2 arm when that arm lies
     * clockwise of the first. The caller supplies both paints, and only a thinned copy of
     * linePaint is used for the arc.
     */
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
        
        // Nothing is drawn if either arm has zero length, which also avoids an arc of radius 0.
        if (mag1 > 0f && mag2 > 0f) {
            // The arc radius is a fifth of the shorter arm. Arms of 100 and 50 give a radius of
            // 10, so the arc stays well inside both points.
            val radius = kotlin.math.min(mag1, mag2) * 0.2f
            
            // On canvas coordinates atan2 already measures clockwise from the +x axis, because y
            // grows downward. That matches the angle convention drawArc expects.
            val startAngle = Math.toDegrees(kotlin.math.atan2(v1y, v1x).toDouble()).toFloat()
            
            // Copying linePaint keeps its colour and any path effect. Only the style is forced to
            // stroke and the width multiplied by 0.6.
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
            
            // The label sits on the bisector at twice the arc radius. With vertex (0,0), start
            // angle 0, sweep 90 and radius 10, the mid angle is 45 and the anchor lands near
            // (14.1, 14.1). It is then pushed down by a third of the text size so the glyphs sit
            // roughly centred on that point.
            val midAngle = startAngle + angle / 2
            val midAngleRad = Math.toRadians(midAngle.toDouble())
            val textDistance = radius * 2f
            val textX = vertex.x + textDistance * kotlin.math.cos(midAngleRad).toFloat()
            val textY = vertex.y + textDistance * kotlin.math.sin(midAngleRad).toFloat() + textPaint.textSize / 3
            
            // String.format uses the default locale, so 90 prints as 90.0 or 90,0 depending on the
            // device's decimal separator.
            canvas.drawText("${"%.1f".format(angle)}°", textX, textY, textPaint)
        }
    }

    /**
     * 將操作自身繪製到原生 Android Canvas。
     */
    abstract fun drawOnAndroidCanvas(canvas: Canvas)

    /**
     * A straight arrow from start to end with a two-stroke head at end. isDashed is a var, so
     * changing it affects the next draw.
     */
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
            // Only the shaft takes the dash. The head uses a copy with the effect removed further
            // down.
            paint.applyDashEffect(isDashed, paint.strokeWidth)

            canvas.drawLine(start.x, start.y, end.x, end.y, paint)

            val dx = end.x - start.x
            val dy = end.y - start.y
            val length = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
            // A zero-length arrow skips the head, because forming the unit vector would otherwise
            // divide by zero.
            if (length > 0f) {
                // Head strokes are four times the stroke width, so width 3 gives 12 px strokes.
                val arrowLength = strokeWidth * 4
                val angle = Math.toRadians(30.0)
                
                val ux = dx / length
                val uy = dy / length
                
                // Two head strokes, each rotated 30° off the shaft direction
                val x1 = end.x - arrowLength * (ux * cos(angle) - uy * sin(angle)).toFloat()
                // For a shaft pointing along +x (ux 1, uy 0) with head length L, this point is end
                // minus (0.866 L, 0.5 L). The next point is end minus (0.866 L, -0.5 L). Both lie
                // behind the tip, one above and one below the shaft.
                val y1 = end.y - arrowLength * (uy * cos(angle) + ux * sin(angle)).toFloat()
                val x2 = end.x - arrowLength * (ux * cos(angle) + uy * sin(angle)).toFloat()
                val y2 = end.y - arrowLength * (uy * cos(angle) - ux * sin(angle)).toFloat()

                // Clearing the path effect on a copy keeps the head solid under a dashed shaft
                // without altering the shaft's paint.
                val arrowPaint = Paint(paint).apply {
                    pathEffect = null
                }
                canvas.drawLine(end.x, end.y, x1, y1, arrowPaint)
                canvas.drawLine(end.x, end.y, x2, y2, arrowPaint)
            }
        }
    }

    /**
     * Axes crossing at the centre of the box between topLeft and bottomRight, with an optional
     * grid and numbered ticks every unitSize canvas units.
     */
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
            // The dash applies to the axes, their arrow heads and the ticks. The grid paint copies
            // it as well.
            paint.applyDashEffect(isDashed, paint.strokeWidth)
            
            val width = bottomRight.x - topLeft.x
            val height = bottomRight.y - topLeft.y
            // The origin is the box centre, so the numbered units run outward from the middle of
            // the drawn box rather than from canvas (0,0).
            val originX = topLeft.x + width / 2
            val originY = topLeft.y + height / 2
            
            val pixelSize = unitSize
            
            // Whole units across each half are counted by truncating, then halving with integer
            // division. Width 530 with unit 50 gives 10.6, truncated to 10, so i runs from -5 to
            // 5: eleven lines covering 500 px, centred on the origin. If bottomRight lies left of
            // topLeft, width is negative and the range runs from 5 down to -5. That range is
            // empty, so no grid lines or ticks are drawn.
            val xStart = -(width / pixelSize).toInt() / 2
            val xEnd = (width / pixelSize).toInt() / 2
            val yStart = -(height / pixelSize).toInt() / 2
            val yEnd = (height / pixelSize).toInt() / 2
            
            if (gridEnabled) {
                // The grid is a copy of the axis paint at 30% of its alpha and half its width, so
                // alpha 255 becomes 76.
                val gridPaint = Paint(paint).apply {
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
            
            // Both axes run the full width and height of the box through the origin.
            canvas.drawLine(topLeft.x, originY, bottomRight.x, originY, paint)
            canvas.drawLine(originX, topLeft.y, originX, bottomRight.y, paint)
            
            // The arrow heads are fixed to the right end of the x axis and the top end of the y
            // axis. Each is two strokes, 4× the width long, at 30 degrees. For the x axis the
            // stroke ends are (right - 0.866 L, originY ∓ 0.5 L), and the y axis uses the swapped
            // offsets below its top end. They use the main paint, so they dash when the axes do.
            val arrowLength = this@CartesianCoordinateSystem.strokeWidth * 4
            val angle = Math.toRadians(30.0)
            
            canvas.drawLine(bottomRight.x, originY, bottomRight.x - arrowLength * cos(angle).toFloat(), originY - arrowLength * sin(angle).toFloat(), paint)
            canvas.drawLine(bottomRight.x, originY, bottomRight.x - arrowLength * cos(angle).toFloat(), originY + arrowLength * sin(angle).toFloat(), paint)
            
            canvas.drawLine(originX, topLeft.y, originX - arrowLength * sin(angle).toFloat(), topLeft.y + arrowLength * cos(angle).toFloat(), paint)
            canvas.drawLine(originX, topLeft.y, originX + arrowLength * sin(angle).toFloat(), topLeft.y + arrowLength * cos(angle).toFloat(), paint)
            
            if (axisLabelsEnabled) {
                val textPaint = TextPaint().apply {
                    color = this@CartesianCoordinateSystem.color.toArgb()
                    // Label size is three times the stroke width, and labels are centred
                    // horizontally on the x they are given.
                    textSize = this@CartesianCoordinateSystem.strokeWidth * 3
                    isAntiAlias = true
                    textAlign = Paint.Align.CENTER
                }
                
                // Ticks are twice the stroke width long and straddle the axis. Both loops skip the
                // origin tick so the O label has room.
                val tickLength = this@CartesianCoordinateSystem.strokeWidth * 2
                for (i in xStart..xEnd) {
                    if (i != 0) {
                        val x = originX + i * pixelSize
                        canvas.drawLine(x, originY - tickLength / 2, x, originY + tickLength / 2, paint)
                        // x labels sit below the x axis, two tick lengths plus half a text size
                        // under it.
                        canvas.drawText("$i", x, originY + tickLength * 2 + textPaint.textSize / 2, textPaint)
                    }
                }
                
                for (i in yStart..yEnd) {
                    if (i != 0) {
                        val y = originY + i * pixelSize
                        canvas.drawLine(originX - tickLength / 2, y, originX + tickLength / 2, y, paint)
                        // The y label is negated because canvas y grows downward. i = -2 lies two
                        // units above the origin and prints as 2, matching an upward-pointing y
                        // axis.
                        canvas.drawText("${-i}", originX - tickLength * 2 - textPaint.textSize / 2, y + textPaint.textSize / 3, textPaint)
                    }
                }
                
                // The O, X and Y letters are offset from the origin and the axis ends by multiples
                // of the text size, so they sit beside the lines rather than on them.
                canvas.drawText("O", originX - tickLength * 2 - textPaint.textSize / 2, originY + textPaint.textSize, textPaint)
                canvas.drawText("X", bottomRight.x - textPaint.textSize, originY + textPaint.textSize * 2, textPaint)
                canvas.drawText("Y", originX + textPaint.textSize, topLeft.y + textPaint.textSize, textPaint)
            }
        }
    }

    /**
     * A circle at center. When filled, FILL_AND_STROKE paints the interior and the outline width,
     * so the visible disc reaches half a stroke beyond radius.
     */
    data class Circle(
        val center: Offset,
        val radius: Float,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        var isDashed: Boolean
    ) : DrawOperation() {

        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                this.color = this@Circle.color.toArgb()
                this.strokeWidth = this@Circle.strokeWidth
                this.strokeJoin = Paint.Join.ROUND
                this.strokeCap = Paint.Cap.ROUND
                this.style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                isAntiAlias = true
            }

            // 应用虚线效果（仅描边时）
            if (!filled) {
                applyDashEffect(paint, isDashed, paint.strokeWidth)
            }

            canvas.drawCircle(center.x, center.y, radius, paint)
        }
    }

    /**
     * A cone seen slightly from above. The base is an ellipse whose vertical radius is half its
     * horizontal radius.
     */
    data class Cone(
        val baseCenter: Offset,
        val radius: Float,
        val height: Float,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        val isDashed: Boolean = false,
    ) : DrawOperation() {

        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                this.color = this@Cone.color.toArgb()
                this.strokeWidth = this@Cone.strokeWidth
                this.style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                this.strokeJoin = Paint.Join.ROUND
                this.strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            // The dash is set here whether or not the cone is filled.
            applyDashEffect(paint, isDashed, paint.strokeWidth)

            // The hidden copy keeps the colour, the alpha and, when filled, the fill style. It
            // takes 0.6 of the width and a 2×/2× dash based on that width, so width 5 gives 3 px
            // lines dashed 6 on, 6 off.
            val hiddenPaint = Paint(paint).apply {
                strokeWidth = this@Cone.strokeWidth * hiddenStrokeWidthScale
                pathEffect = hiddenPathEffect(strokeWidth)
            }

            // With radius 80 the base ellipse is 160 wide and 80 tall, centred on baseCenter.
            val elliptical = RectF(
                baseCenter.x - radius, baseCenter.y - radius / 2f,
                baseCenter.x + radius, baseCenter.y + radius / 2f
            )

            // The apex lies height units above the base centre (smaller y). The sign of height
            // later decides how the far half of the base is drawn: positive height draws it with
            // the hidden paint, while zero or negative height uses the main paint.
            val apex = Offset(baseCenter.x, baseCenter.y - height)

            // 绘制椭圆前半部分（可见）
            canvas.drawArc(elliptical, 0f, 180f, false, paint)

            // 绘制两条边线（可见）
            val leftBase = baseCenter.x - radius
            val rightBase = baseCenter.x + radius
            // The side lines start at the ellipse's left and right extremes, which lie on the
            // horizontal through baseCenter, and meet at the apex.
            canvas.drawLine(leftBase, baseCenter.y, apex.x, apex.y, paint)
            canvas.drawLine(rightBase, baseCenter.y, apex.x, apex.y, paint)

            // 绘制椭圆后半部分（不可见）
            canvas.drawArc(elliptical, 180f, 180f, false, if (height > 0f) hiddenPaint else paint)
        }
    }

    data class ContentCutPath(
        val path: Path,
        val color: Color = Color.Red,
        val strokeWidth: Float = 2f,
        val isDashed: Boolean = true
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: Canvas) {
        }
    }

    /**
     * A box drawn as an oblique projection from origin, width and height. Visible and hidden edges
     * are collected into two separate paths.
     */
    data class Cuboid(
        val origin: Offset,
        val width: Float,
        val height: Float,
        val depth: Float,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        val isDashed: Boolean = false,
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: AndroidCanvas) {
            val paint = Paint().apply {
                this.color = this@Cuboid.color.toArgb()
                this.strokeWidth = this@Cuboid.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }.also { applyDashEffect(it, isDashed, it.strokeWidth) }

            // This local helper only appends a separate move-and-line segment to the given path.
            // Nothing is painted until the two drawPath calls at the end. Because each edge is its
            // own subpath, round joins never link neighbouring edges.
            fun drawLine(
                path: AndroidPath,
                start: Offset,
                end: Offset,
            ) {
                path.moveTo(start.x, start.y)
                path.lineTo(end.x, end.y)
            }

            // Hidden edges take 0.6 of the width, 0.6 of the alpha, and the 2×/2× dash based on
            // the reduced width. That dash replaces any dash copied from paint.
            val hiddenPaint = Paint(paint).apply {
                strokeWidth = this@Cuboid.strokeWidth * hiddenStrokeWidthScale
                alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                pathEffect = hiddenPathEffect(strokeWidth)
            }

            // All offsets derive from width: the depth shift is 1.5 × width, the inset a third of
            // that (0.5 × width), and the back height is height minus the inset. Width 100, height
            // 200 and origin (0,0) give flTop (0,0), flBottom (0,150), frontTopRight (-50,50),
            // frontBottomRight (-50,200), selectedRight (100,50), backBottomRight (100,200),
            // backRearInset (150,0) and backBottomLeft (150,150).
            val depthShift = width * 3f / 2f
            val frontInset = depthShift / 3f
            val backHeightShift = height - frontInset

            val flTop = origin
            val flBottom = Offset(origin.x, origin.y + backHeightShift)
            val frontTopRight = Offset(origin.x + width - depthShift, origin.y + frontInset)
            val frontBottomRight = Offset(origin.x + width - depthShift, origin.y + height)
            val selectedRight = Offset(origin.x + width, origin.y + frontInset)
            val backBottomRight = Offset(origin.x + width, origin.y + height)

            val backRearInset = Offset(origin.x + depthShift, origin.y)
            val backBottomLeft = Offset(origin.x + depthShift, origin.y + backHeightShift)

            val solid = AndroidPath()
            val hidden = AndroidPath()

            // The test is equivalent to backHeightShift being positive. With width 100 the inset
            // is 50, so height 200 takes this branch and height 40 takes the else branch, where
            // the four edges among the lower points are always solid.
            if (height > frontInset) {
                // A negative width flips every x offset, mirroring the box to the left of origin.
                // In this branch a positive width hides the three edges meeting at flBottom, and a
                // negative width hides the three meeting at backBottomRight.
                val frontFacesRight = width > 0f

                drawLine(solid, flTop, backRearInset)
                drawLine(solid, backRearInset, selectedRight)
                drawLine(solid, frontTopRight, selectedRight)
                drawLine(solid, flTop, frontTopRight)
                drawLine(solid, frontTopRight, frontBottomRight)
                drawLine(solid, backRearInset, backBottomLeft)

                // The sign of the width decides which group of edges is drawn as hidden.
                if (frontFacesRight) {
                    drawLine(solid, frontBottomRight, backBottomRight)
                    drawLine(solid, backBottomLeft, backBottomRight)
                    drawLine(solid, selectedRight, backBottomRight)

                    drawLine(hidden, flTop, flBottom)
                    drawLine(hidden, flBottom, frontBottomRight)
                    drawLine(hidden, flBottom, backBottomLeft)
                } else {
                    drawLine(hidden, frontBottomRight, backBottomRight)
                    drawLine(hidden, backBottomLeft, backBottomRight)
                    drawLine(hidden, selectedRight, backBottomRight)

                    drawLine(solid, flTop, flBottom)
                    drawLine(solid, flBottom, frontBottomRight)
                    drawLine(solid, flBottom, backBottomLeft)
                }
            } else {
                // Same test as in the other branch. Here a positive width hides the three edges
                // meeting at flTop, and a negative width hides the three meeting at selectedRight.
                val frontFacesRight = width > 0f

                drawLine(solid, flBottom, backBottomLeft)
                drawLine(solid, backBottomLeft, backBottomRight)
                drawLine(solid, frontBottomRight, backBottomRight)
                drawLine(solid, flBottom, frontBottomRight)

                if (frontFacesRight) {
                    drawLine(solid, selectedRight, backBottomRight)
                    drawLine(solid, selectedRight, backRearInset)
                    drawLine(solid, selectedRight, frontTopRight)
                    drawLine(solid, frontTopRight, frontBottomRight)
                    drawLine(solid, backRearInset, backBottomLeft)

                    drawLine(hidden, flTop, backRearInset)
                    drawLine(hidden, flTop, frontTopRight)
                    drawLine(hidden, flTop, flBottom)
                } else {
                    drawLine(solid, flTop, backRearInset)
                    drawLine(solid, flTop, frontTopRight)
                    drawLine(solid, flTop, flBottom)
                    drawLine(solid, frontTopRight, frontBottomRight)
                    drawLine(solid, backRearInset, backBottomLeft)

                    drawLine(hidden, selectedRight, backBottomRight)
                    drawLine(hidden, selectedRight, frontTopRight)
                    drawLine(hidden, selectedRight, backRearInset)
                }
            }

            // Visible edges use the main paint; hidden edges use the thinner, fainter dashed paint.
            canvas.drawPath(solid, paint)
            // Hidden edges are drawn after the solid ones, so wherever the two coincide the dashed
            // line paints over the solid line.
            canvas.drawPath(hidden, hiddenPaint)
        }
    }

    /**
     * A quadratic Bézier from the first to the last control point. It ends in an outlined,
     * kite-shaped head that extends beyond the end point.
     */
    data class CurvedArrow(
        val controlPoints: List<Offset>,
        val color: Color,
        val strokeWidth: Float,
        val isDashed: Boolean,
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: AndroidCanvas) {
            // With fewer than two points there is no distinct start and end, so nothing is drawn.
            if (controlPoints.size < 2) return

            val paint = Paint().apply {
                this.color = this@CurvedArrow.color.toArgb()
                this.strokeWidth = this@CurvedArrow.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }.also { applyDashEffect(it, isDashed, it.strokeWidth) }

            val start = controlPoints.first()
            val end = controlPoints.last()
            // Exactly three points use the middle one as the Bézier control. Any other count
            // computes a control point from the two ends alone.
            val controlPoint = determineControlPoint(controlPoints)

            val curve = AndroidPath().apply {
                moveTo(start.x, start.y)
                quadTo(controlPoint.x, controlPoint.y, end.x, end.y)
            }
            canvas.drawPath(curve, paint)

            // At its end, a quadratic Bézier is tangent to the control-to-end direction. This
            // vector therefore gives the head's heading without evaluating the curve.
            val tangentX = end.x - controlPoint.x
            val tangentY = end.y - controlPoint.y
            val tangentLength = sqrt(tangentX * tangentX + tangentY * tangentY)
            // The negated test also stops on NaN. A control point equal to end gives no tangent,
            // so only the curve is drawn.
            if (!(tangentLength > 0f)) return

            // Example with stroke width 2: head length 8, back length 6 + 8 = 14, half width 8/4 +
            // 3 = 5. The tip then lies 14 units beyond end along the tangent, and the two side
            // points sit 5 units either side of end. The head's widest part is therefore at the
            // curve's end.
            val arrowHeadLength = strokeWidth * 4f
            val arrowBackLength = strokeWidth * 3f + arrowHeadLength
            val arrowCut = arrowBackLength / 4f
            val arrowTip = Offset(
                end.x + tangentX * arrowBackLength / tangentLength,
                end.y + tangentY * arrowBackLength / tangentLength,
            )
            val arrowBase = Offset(
                end.x + tangentX * arrowCut / tangentLength,
                end.y + tangentY * arrowCut / tangentLength,
            )
            val arrowHalfWidth = arrowHeadLength / 4f + strokeWidth * 1.5f
            // Rotating the tangent by 90 degrees gives the sideways direction. Its length equals
            // tangentLength, already known to be positive, so the divisions below are defined.
            val perpendicularX = -tangentY
            val perpendicularY = tangentX
            val perpendicularLength = sqrt(perpendicularX * perpendicularX + perpendicularY * perpendicularY)
            val left = Offset(
                end.x + perpendicularX * arrowHalfWidth / perpendicularLength,
                end.y + perpendicularY * arrowHalfWidth / perpendicularLength,
            )
            val right = Offset(
                end.x - perpendicularX * arrowHalfWidth / perpendicularLength,
                end.y - perpendicularY * arrowHalfWidth / perpendicularLength,
            )
            // The arrow head extends past the curve's end point along the end tangent.
            val solidArrow = AndroidPath().apply {
                // The head path runs end, left, tip, right and back to end. The paint is still in
                // stroke style, so the head is outlined rather than filled.
                moveTo(end.x, end.y)
                lineTo(left.x, left.y)
                lineTo(arrowTip.x, arrowTip.y)
                lineTo(right.x, right.y)
                lineTo(end.x, end.y)
            }
            // The head drops the dash so its outline stays continuous on a dashed curve.
            val solidPaint = Paint(paint).apply {
                pathEffect = null
            }
            canvas.drawPath(solidArrow, solidPaint)
        }

        /**
         * For two points, or four or more, the control point sits above the chord. Its x is the
         * midpoint, and its y is above the smaller end y by 22% of the horizontal span plus 40.
         * Start (0,100) and end (200,100) give (100, 100 - 44 - 40) = (100, 16). With four or more
         * points, the points between the ends play no part.
         */
        private fun determineControlPoint(points: List<Offset>): Offset {
            val start = points.first()
            val end = points.last()
            return if (points.size == 3) {
                points[1]
            } else {
                Offset(
                    (start.x + end.x) / 2f,
                    min(start.y, end.y) - abs(end.x - start.x) * 0.22f - 40f,
                )
            }
        }

        private fun projectPointOnLine(
            point: Offset,
            lineStart: Offset,
            lineEnd: Offset,
        ): Offset {
            val dx = lineEnd.x - lineStart.x
            val dy = lineEnd.y - lineStart.y
            val lengthSquared = dx * dx + dy * dy
            if (lengthSquared == 0f) return lineStart

            val t = ((point.x - lineStart.x) * dx + (point.y - lineStart.y) * dy) / lengthSquared
            val clamped = t.coerceIn(0f, 1f)
            return Offset(lineStart.x + dx * clamped, lineStart.y + dy * clamped)
        }
    }

    // Shape operations (Cylinder, DoubleArrow and DrawPolyline) and how each one draws itself onto an Android canvas.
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
        /**
         * The two ellipses are 2 × radius wide and radius tall, and the top one sits height units
         * above the base (smaller y). viewFromTop picks which ellipse is drawn as a full oval and
         * which shows its far half hidden. The hidden arc is used whatever the sign of height.
         */
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Cylinder.color.toArgb()
                strokeWidth = this@Cylinder.strokeWidth
                style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
                // Inside this apply block the two-argument call resolves to the Paint extension on
                // this paint, so the dash comes from the width just assigned.
                applyDashEffect(isDashed, this.strokeWidth)
            }
            // The hidden copy keeps the fill style when filled. It takes 0.6 of the width and
            // alpha plus the 2×/2× dash based on the reduced width.
            val hiddenPaint = Paint(paint).apply {
                strokeWidth = this@Cylinder.strokeWidth * hiddenStrokeWidthScale
                pathEffect = hiddenPathEffect(strokeWidth)
                alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
            }

            // Ellipse semi-major axis follows X; minor axis follows Y.
            val ellipseMinorRadius = radius * 0.5f
            val topCenter = Offset(baseCenter.x, baseCenter.y - height)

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
                // The side lines join the left and right extremes of the two ellipses, which lie
                // on the horizontals through the two centres.
                canvas.drawLine(baseCenter.x - radius, baseCenter.y, topCenter.x - radius, topCenter.y, paint)
                canvas.drawLine(baseCenter.x + radius, baseCenter.y, topCenter.x + radius, topCenter.y, paint)
                canvas.drawOval(topRect, paint)
                // The hidden back arc is drawn last, after the full oval and the sides.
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
        /**
         * A straight line with a two-stroke head at each end. The shaft may be dashed, but the
         * heads never are.
         */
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
            // A zero-length line gets no heads, which avoids dividing by zero for the unit vector.
            val len = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
            if (len > 0) {
                val arrowLen = strokeWidth * 4
                val angle = Math.PI / 6
                val ux = dx / len
                val uy = dy / len
                // v is the unit normal to the shaft. Each head stroke combines the inward
                // direction scaled by cos 30 with v scaled by ±sin 30.
                val vx = -uy
                val vy = ux
                
                // Each head gets its own dash-free paint copy, so the shaft paint stays unchanged.
                fun drawArrow(x: Float, y: Float, dirX: Float, dirY: Float) {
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
                
                // The heads point inward along the shaft from each end. For start (0,0), end
                // (100,0) and width 2 (stroke length 8), the start strokes end at (6.93, ±4). At
                // end the direction is reversed, so those strokes end at (93.07, ±4).
                drawArrow(start.x, start.y, ux.toFloat(), uy.toFloat())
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
        /**
         * Draws one segment. With the triangle tool and a non-null previousLine it also draws from
         * that earlier segment's start to this end. Any other tool type, or a null previousLine,
         * draws only the segment. The var fields let callers change them between draws.
         */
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
            
            if (toolType == ToolType.Triangle) {
                previousLine?.let {
                    canvas.drawLine(it.start.x, it.start.y, end.x, end.y, paint)
                }
            }
        }
    }

    /**
     * 椭圆绘制操作。
     *
     * @param topLeft 左上角坐标（画布坐标系）
     * @param size 椭圆尺寸
     * @param color 颜色
     * @param strokeWidth 线宽
     * @param filled 是否填充
     * @param isDashed 是否虚线
     */
    data class Ellipse(
        val topLeft: Offset,
        val size: Size,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        val isDashed: Boolean,
    ) : DrawOperation() {

        /**
         * Draws the oval inscribed in the box that starts at topLeft and spans size. Filled uses
         * FILL_AND_STROKE and skips the dash.
         */
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Ellipse.color.toArgb()
                strokeWidth = this@Ellipse.strokeWidth
                style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            if (!filled) {
                applyDashEffect(paint, isDashed, paint.strokeWidth)
            }
            canvas.drawOval(
                android.graphics.RectF(
                    topLeft.x, topLeft.y,
                    topLeft.x + size.width, topLeft.y + size.height,
                ),
                paint,
            )
        }
    }

    /**
     * 橡皮擦轨迹，支持 Android 原生 Path。
     */
    data class EraserStroke(
        val path: Path,
        val strokeWidth: Float,
        val revision: Long = 0,
    ) : DrawOperation() {

        /**
         * The CLEAR transfer mode sets every pixel under the stroke to fully transparent in the
         * canvas's target and ignores the paint colour. Erasing therefore only removes what was
         * drawn into that target earlier, and later operations still paint over the area. revision
         * takes part in the generated equals and hashCode, so two erasers sharing one path differ
         * when their revision differs.
         */
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val fallbackPaint = Paint().apply {
                color = android.graphics.Color.TRANSPARENT
                strokeWidth = this@EraserStroke.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                isAntiAlias = true
            }
            val androidPath = path.asAndroidPath()
            canvas.drawPath(androidPath, fallbackPaint)
        }
    }

    /**
     * 圆锥台绘制操作。
     *
     * @param baseCenter 底面中心坐标（画布坐标系）
     * @param baseRadius 底面半径
     * @param topRadius 顶面半径
     * @param height 高度
     * @param color 颜色
     * @param strokeWidth 线宽
     * @param filled 是否填充底面
     * @param isDashed 是否虚线
     */
    data class FrustumOfCone(
        val baseCenter: Offset,
        val baseRadius: Float,
        val topRadius: Float,
        val height: Float,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        val isDashed: Boolean = false,
    ) : DrawOperation() {

        override fun drawOnAndroidCanvas(canvas: Canvas) {
            // ----- 主画笔：可见轮廓 -----
            val solidPaint = Paint().apply {
                color = this@FrustumOfCone.color.toArgb()
                strokeWidth = this@FrustumOfCone.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            applyDashEffect(solidPaint, isDashed, solidPaint.strokeWidth)

            // ----- 副画笔：被遮挡的背面半弧（更细、更淡、隐藏线效果） -----
            val dashedPaint = Paint(solidPaint).apply {
                // Hidden paint example: width 5 becomes 3 and alpha 255 becomes 153, with a 6-on,
                // 6-off dash.
                strokeWidth = this@FrustumOfCone.strokeWidth * hiddenStrokeWidthScale
                pathEffect = hiddenPathEffect(strokeWidth)
                alpha = (solidPaint.alpha * hiddenStrokeWidthScale).toInt()
            }

            // 底面椭圆
            val baseH = baseRadius * 0.5f
            // With baseRadius 80 the base oval is 160 wide and 80 tall, centred on baseCenter.
            val baseOval = android.graphics.RectF(
                baseCenter.x - baseRadius,
                baseCenter.y - baseH,
                baseCenter.x + baseRadius,
                baseCenter.y + baseH,
            )

            // 顶面椭圆
            val topH = topRadius * 0.5f
            // The top centre sits height units above the base centre. A topRadius larger than
            // baseRadius gives a shape that widens upward, drawn under the same rules.
            val topCenter = Offset(baseCenter.x, baseCenter.y - height)
            val topOval = android.graphics.RectF(
                topCenter.x - topRadius,
                topCenter.y - topH,
                topCenter.x + topRadius,
                topCenter.y + topH,
            )

            // degrees: 0-360, 0=右, 180=左, 顺时针

            // 底面：前半 (0→180) 用主画笔；后半 (180→360) 在 height > 0 时用副画笔
            canvas.drawArc(baseOval, 0f, 180f, false, solidPaint)
            canvas.drawArc(
                baseOval, 180f, 180f, false,
                if (height > 0) dashedPaint else solidPaint,
            )

            // 顶面：前半 (0→180) 用主画笔；后半 (180→360) 在 height <= 0 时用副画笔
            canvas.drawArc(topOval, 0f, 180f, false, solidPaint)
            canvas.drawArc(
                topOval, 180f, 180f, false,
                if (height > 0) solidPaint else dashedPaint,
            )

            // 左侧线：连接底面左端点和顶面左端点
            canvas.drawLine(
                baseCenter.x - baseRadius, baseCenter.y,
                topCenter.x - topRadius, topCenter.y,
                solidPaint,
            )

            // 右侧线：连接底面右端点和顶面右端点
            canvas.drawLine(
                baseCenter.x + baseRadius, baseCenter.y,
                topCenter.x + topRadius, topCenter.y,
                solidPaint,
            )
        }
    }

    /** 画四棱台 */
    data class FrustumOfPyramid(
        val baseCenter: Offset,
        val baseWidth: Float,
        val baseHeight: Float,
        val topWidth: Float,
        val topHeight: Float,
        val height: Float,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        val isDashed: Boolean = false
    ) : DrawOperation() {
        /**
         * A truncated square pyramid built from a base rectangle and a top rectangle centred
         * height units above it, with optional translucent faces beneath the outline. Points named
         * ...TopLeft and ...TopRight have the larger y, so they form the front edge nearer the
         * bottom of the screen. ...BottomLeft and ...BottomRight form the back edge.
         */
        override fun drawOnAndroidCanvas(canvas: android.graphics.Canvas) {
            val paint = android.graphics.Paint().apply {
                color = this@FrustumOfPyramid.color.toArgb()
                this.strokeWidth = this@FrustumOfPyramid.strokeWidth
                style = android.graphics.Paint.Style.STROKE
                strokeJoin = android.graphics.Paint.Join.ROUND
                strokeCap = android.graphics.Paint.Cap.ROUND
                isAntiAlias = true
                // 应用虚线样式（传入实际线宽以匹配）
                applyDashEffect(isDashed, strokeWidth)
            }

            // 被遮挡的虚线使用和直线一致的样式（短虚线）
            val dashedPaint = android.graphics.Paint(paint).apply {
                // Hidden paint takes 0.6 of the width and alpha and the 2×/2× dash based on the
                // reduced width.
                strokeWidth = this@FrustumOfPyramid.strokeWidth * hiddenStrokeWidthScale
                pathEffect = hiddenPathEffect(this.strokeWidth)
                alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
            }

            // 计算四棱台的八个顶点
            val halfBaseWidth = baseWidth / 2f
            // Example: baseCenter (0,0), baseWidth 200 and baseHeight 80 give base points
            // (-100,40) and (100,40) in front, and (100,-40) and (-100,-40) behind.
            val halfBaseHeight = baseHeight / 2f

            // 底面四个点
            val baseTopLeft = Offset(baseCenter.x - halfBaseWidth, baseCenter.y + halfBaseHeight)
            val baseTopRight = Offset(baseCenter.x + halfBaseWidth, baseCenter.y + halfBaseHeight)
            val baseBottomRight = Offset(baseCenter.x + halfBaseWidth, baseCenter.y - halfBaseHeight)
            val baseBottomLeft = Offset(baseCenter.x - halfBaseWidth, baseCenter.y - halfBaseHeight)

            // 顶面中心点（向上偏移height）
            val topCenterX = baseCenter.x
            // With height 150 the top centre is (0,-150). topWidth 100 and topHeight 40 then place
            // the top corners at x ±50, with y -130 in front and -170 behind.
            val topCenterY = baseCenter.y - height

            // 顶面四个点
            val halfTopWidth = topWidth / 2f
            val halfTopHeight = topHeight / 2f
            val topTopLeft = Offset(topCenterX - halfTopWidth, topCenterY + halfTopHeight)
            val topTopRight = Offset(topCenterX + halfTopWidth, topCenterY + halfTopHeight)
            val topBottomRight = Offset(topCenterX + halfTopWidth, topCenterY - halfTopHeight)
            val topBottomLeft = Offset(topCenterX - halfTopWidth, topCenterY - halfTopHeight)

            // 如果需要填充，先填充顶面和四个侧面
            if (filled) {
                // Faces are filled before any outline is stroked, so the edges stay on top of the
                // fill.
                val fillPaint = android.graphics.Paint(paint).apply {
                    style = android.graphics.Paint.Style.FILL
                }

                // 填充四个侧面（不填充底面）
                // 前侧面（底前边到顶前边）
                val frontSidePath = android.graphics.Path().apply {
                    moveTo(baseTopLeft.x, baseTopLeft.y)      // 底部前左
                    lineTo(baseTopRight.x, baseTopRight.y)    // 底部前右
                    lineTo(topTopRight.x, topTopRight.y)      // 顶部前右
                    lineTo(topTopLeft.x, topTopLeft.y)        // 顶部前左
                    close()
                }
                // Each face is a separate draw at 0.6 of the outline alpha, so wherever faces
                // overlap on screen their translucent colours add up.
                fillPaint.alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                canvas.drawPath(frontSidePath, fillPaint)

                // 右侧面（底右边到顶右边）
                val rightSidePath = android.graphics.Path().apply {
                    moveTo(baseTopRight.x, baseTopRight.y)    // 底部右前
                    lineTo(baseBottomRight.x, baseBottomRight.y) // 底部右后
                    lineTo(topBottomRight.x, topBottomRight.y)   // 顶部右后
                    lineTo(topTopRight.x, topTopRight.y)        // 顶部右前
                    close()
                }
                fillPaint.alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                canvas.drawPath(rightSidePath, fillPaint)

                // 左侧面（底左边到顶左边）
                val leftSidePath = android.graphics.Path().apply {
                    moveTo(baseTopLeft.x, baseTopLeft.y)      // 底部前左
                    lineTo(baseBottomLeft.x, baseBottomLeft.y) // 底部后左
                    lineTo(topBottomLeft.x, topBottomLeft.y)   // 顶部后左
                    lineTo(topTopLeft.x, topTopLeft.y)        // 顶部前左
                    close()
                }
                fillPaint.alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                canvas.drawPath(leftSidePath, fillPaint)

                // 后侧面（底后边到顶后边）
                val backSidePath = android.graphics.Path().apply {
                    moveTo(baseBottomRight.x, baseBottomRight.y) // 底部后右
                    lineTo(baseBottomLeft.x, baseBottomLeft.y)  // 底部后左
                    lineTo(topBottomLeft.x, topBottomLeft.y)    // 顶部后左
                    lineTo(topBottomRight.x, topBottomRight.y)  // 顶部后右
                    close()
                }
                fillPaint.alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                canvas.drawPath(backSidePath, fillPaint)

                // 填充顶面
                val topFacePath = android.graphics.Path().apply {
                    moveTo(topTopLeft.x, topTopLeft.y)
                    lineTo(topTopRight.x, topTopRight.y)
                    lineTo(topBottomRight.x, topBottomRight.y)
                    lineTo(topBottomLeft.x, topBottomLeft.y)
                    close()
                }
                fillPaint.alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                canvas.drawPath(topFacePath, fillPaint)
            }

            // 绘制底面的四条边
            canvas.drawLine(baseTopLeft.x, baseTopLeft.y, baseTopRight.x, baseTopRight.y, paint)
            canvas.drawLine(baseTopLeft.x, baseTopLeft.y, baseBottomLeft.x, baseBottomLeft.y, paint)
            canvas.drawLine(baseTopRight.x, baseTopRight.y, baseBottomRight.x, baseBottomRight.y, paint)
            // 底部后方边：有高度时用短虚线表示被遮挡
            canvas.drawLine(
                baseBottomRight.x,
                baseBottomRight.y,
                baseBottomLeft.x,
                baseBottomLeft.y,
                if (height > 0f) dashedPaint else paint
            )

            // 绘制顶面的四条边
            for (i in 0..3) {
                // The loop walks the top corners front-left, front-right, back-right, back-left,
                // and i = 3 returns to front-left to close the rectangle.
                val start = Offset(
                    when (i) {
                        0 -> topTopLeft.x
                        1 -> topTopRight.x
                        2 -> topBottomRight.x
                        else -> topBottomLeft.x
                    },
                    when (i) {
                        0 -> topTopLeft.y
                        1 -> topTopRight.y
                        2 -> topBottomRight.y
                        else -> topBottomLeft.y
                    }
                )
                val end = Offset(
                    when (i) {
                        0 -> topTopRight.x
                        1 -> topBottomRight.x
                        2 -> topBottomLeft.x
                        else -> topTopLeft.x
                    },
                    when (i) {
                        0 -> topTopRight.y
                        1 -> topBottomRight.y
                        2 -> topBottomLeft.y
                        else -> topTopLeft.y
                    }
                )
                canvas.drawLine(start.x, start.y, end.x, end.y, paint)
            }

            // 绘制侧面的四条边
            for (i in 0..3) {
                // The side edges pair each base corner with the top corner of the same index. All
                // four are solid, including the two at the back.
                val bottomPoint = Offset(
                    when (i) {
                        0 -> baseTopLeft.x
                        1 -> baseTopRight.x
                        2 -> baseBottomRight.x
                        else -> baseBottomLeft.x
                    },
                    when (i) {
                        0 -> baseTopLeft.y
                        1 -> baseTopRight.y
                        2 -> baseBottomRight.y
                        else -> baseBottomLeft.y
                    }
                )
                val topPoint = Offset(
                    when (i) {
                        0 -> topTopLeft.x
                        1 -> topTopRight.x
                        2 -> topBottomRight.x
                        else -> topBottomLeft.x
                    },
                    when (i) {
                        0 -> topTopLeft.y
                        1 -> topTopRight.y
                        2 -> topBottomRight.y
                        else -> topBottomLeft.y
                    }
                )
                canvas.drawLine(bottomPoint.x, bottomPoint.y, topPoint.x, topPoint.y, paint)
            }
        }
    }

    /** 图片元素 */
    data class ImageElement(
        val bitmap: Bitmap,
        val position: Offset,        // 图片左上角位置
        val size: Size? = null,      // 显示尺寸，null 则使用原始尺寸
        val rotation: Float = 0f     // 旋转角度（度）
    ) : DrawOperation() {
        /**
         * Draws the bitmap scaled into a box at position, optionally rotated about the box centre.
         * A recycled bitmap or a non-finite position draws nothing.
         */
        override fun drawOnAndroidCanvas(canvas: android.graphics.Canvas) {
            // 🛡️ 绘制前安全检查
            if (bitmap.isRecycled) return
            if (position.x.isInfinite() || position.x.isNaN() || position.y.isInfinite() || position.y.isNaN()) return

            val paint = android.graphics.Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
            }

            // A null size falls back to the bitmap's pixel dimensions, so a 640×480 bitmap is
            // drawn 640×480 canvas units.
            val width = size?.width ?: bitmap.width.toFloat()
            val height = size?.height ?: bitmap.height.toFloat()

            // 🛡️ 检查尺寸有效性
            if (width.isInfinite() || width.isNaN() || height.isInfinite() || height.isNaN() || width <= 0 || height <= 0) return

            val destRect = android.graphics.RectF(
                position.x, position.y,
                position.x + width, position.y + height
            )

            // save and restore bracket the rotation so it does not carry over to later operations
            // on the same canvas. The unrotated path skips them.
            if (rotation != 0f) {
                canvas.save()
                canvas.rotate(rotation, destRect.centerX(), destRect.centerY())
                // A null source rect draws the whole bitmap stretched to destRect, and bitmap
                // filtering smooths the scaling.
                canvas.drawBitmap(bitmap, null, destRect, paint)
                canvas.restore()
            } else {
                canvas.drawBitmap(bitmap, null, destRect, paint)
            }
        }
    }

    data class Line(
        var start: Offset,
        var end: Offset,
        val color: Color,
        val strokeWidth: Float,
        var isDashed: Boolean
    ) : DrawOperation() {
        /**
         * A plain segment. start and end are vars, so callers can move them before the next draw.
         */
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
     * Endpoints of an earlier segment. DrawPolyline reads its start to draw the extra line for the
     * triangle tool.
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
        /**
         * The top edge runs along topLeft.y and the bottom edge along topLeft.y + height. Filled
         * uses FILL_AND_STROKE and skips the dash.
         */
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Parallelogram.color.toArgb()
                strokeWidth = this@Parallelogram.strokeWidth
                style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            if (!filled) {
                paint.applyDashEffect(isDashed, paint.strokeWidth)
            }
            // Horizontal shift of the top edge relative to the bottom edge
            val skewOffset = height * skew
            val path = android.graphics.Path()
            // With topLeft (0,0), width 100, height 50 and skew 0.4 the shift is 20, giving
            // corners (20,0), (120,0), (100,50) and (0,50). A negative skew shifts the top edge
            // left.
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
        /**
         * Traces y = a(x − x0)² + y0 through start with its turning point at vertex. The curve
         * runs from start to start's mirror across the vertex's x, sampled as 100 straight
         * segments.
         */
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
            // The coefficient comes from the start point. Start (0,100) and vertex (50,0) give a =
            // 100 / 2500 = 0.04, a mirror x of 100 and a step of 1. At x = 100 the curve is back
            // at y = 100. When start.x equals vertex.x, float division yields an infinite or NaN
            // coefficient instead of throwing.
            val amplitude = (start.y - y0) / ((start.x - x0) * (start.x - x0))
            // 通过顶点和起始点得到一个对称点，用于确定抛物线结束点
            // mid = x0 - (start.x - x0) = 2 * x0 - start.x
            val endMirrorX = 2 * x0 - start.x
            val path = android.graphics.Path()
            path.moveTo(start.x, start.y)
            val numSteps = 100
            val stepX = (endMirrorX - start.x) / numSteps
            var currentX = start.x
            // x advances by repeated addition, so after 100 steps it can differ from endMirrorX by
            // float rounding.
            for (i in 1..numSteps) {
                currentX += stepX
                val currentY = amplitude * (currentX - x0) * (currentX - x0) + y0
                path.lineTo(currentX, currentY)
            }
            canvas.drawPath(path, paint)
        }
    }

    data class Rectangle(
        val topLeft: Offset,
        val size: Size,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false, // 是否填充
        var isDashed: Boolean // 是否为虚线
    ) : DrawOperation() {
        /**
         * An outline or FILL_AND_STROKE rectangle from topLeft spanning size. The dash is set only
         * for outlines.
         */
        override fun drawOnAndroidCanvas(canvas: AndroidCanvas) {
            val androidPaint = Paint().apply {
                this.color = this@Rectangle.color.toArgb()
                this.strokeWidth = this@Rectangle.strokeWidth
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                isAntiAlias = true
                if (!filled) applyDashEffect(isDashed, strokeWidth)
            }
            canvas.drawRect(
                topLeft.x, topLeft.y,
                topLeft.x + size.width, topLeft.y + size.height,
                androidPaint
            )
        }
    }

    data class RegularPolygon(
        val start: Offset, // 多边形外接圆圆心
        val end: Offset, // 用于确定半径和第一个顶点的方向
        val numberOfSides: Int,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false, // 是否填充
        val isDashed: Boolean // 是否为虚线
    ) : DrawOperation() {

        /**
         * The vertices lie on a circle around start whose radius is the distance to end. The first
         * vertex is exactly at end, and the rest follow evenly spaced, clockwise on screen.
         */
        override fun drawOnAndroidCanvas(canvas: AndroidCanvas) {
            val dx = end.x - start.x
            val dy = end.y - start.y
            val radius = kotlin.math.sqrt(dx * dx + dy * dy) // 外接圆半径
            val angle = atan2(dy, dx) // 从圆心到第一个顶点的角度

            val androidPaint = Paint().apply {
                this.color = this@RegularPolygon.color.toArgb()
                this.strokeWidth = this@RegularPolygon.strokeWidth
                this.style = if (this@RegularPolygon.filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                this.isAntiAlias = true
                if (!this@RegularPolygon.filled) {
                    applyDashEffect(isDashed, strokeWidth)
                }
            }

            val path = AndroidPath()
            // Four sides with start (0,0) and end (100,0) give vertices (100,0), (0,100), (-100,0)
            // and (0,-100), a diamond. numberOfSides 0 gives an infinite Double increment and an
            // empty loop. Negative counts also skip the loop. In both cases nothing is drawn.
            val angleIncrement = 2 * Math.PI / numberOfSides

            for (i in 0 until numberOfSides) {
                val currentAngle = angle + i * angleIncrement
                val x = start.x + radius * cos(currentAngle).toFloat()
                val y = start.y + radius * sin(currentAngle).toFloat()
                if (i == 0) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                }
            }
            path.close() // 完成多边形路径

            canvas.drawPath(path, androidPaint)
        }
    }

    /**
     * 表示一个四棱锥。
     * 这是通过操作类来模拟3D渲染的方式。
     */
    data class QuadrangularPyramid(
        val baseCenter: Offset, // 四棱锥底部中心的二维投影点
        val baseWidth: Float,  // 底部形状的宽度
        val baseHeight: Float, // 底部形状的高度（用于投影的透视）
        val height: Float,     // 四棱锥的实际3D高度
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false, // 是否填充
        val isDashed: Boolean = false // 是否为虚线
    ) : DrawOperation() {

        /**
         * A square pyramid in a simple oblique view. The back base edge is half as wide as the
         * front one, and the apex sits height units above the base centre.
         */
        override fun drawOnAndroidCanvas(canvas: AndroidCanvas) {
            val paint = Paint().apply {
                color = this@QuadrangularPyramid.color.toArgb()
                strokeWidth = this@QuadrangularPyramid.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
                applyDashEffect(isDashed, strokeWidth)
            }
            val hiddenLinePaint = Paint(paint).apply {
                this.strokeWidth = this@QuadrangularPyramid.strokeWidth * hiddenStrokeWidthScale
                pathEffect = hiddenPathEffect(this.strokeWidth)
                alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
            }

            // 2D投影的等轴测视图（透视偏移调整）
            val perspectiveOffsetX = baseWidth * 0.5f / 2
            val perspectiveOffsetY = baseHeight * 0.3f // 基于底部形状高度调整透视

            // 底部四边形的顶点
            val baseCorners = arrayOfNulls<Offset>(4)

            // 点的顺序：前左、前右、后右、后左
            baseCorners[0] = Offset(baseCenter.x - baseWidth / 2, baseCenter.y + perspectiveOffsetY) // 前左
            baseCorners[1] = Offset(baseCenter.x + baseWidth / 2, baseCenter.y + perspectiveOffsetY) // 前右
            baseCorners[2] = Offset(baseCenter.x + perspectiveOffsetX, baseCenter.y - perspectiveOffsetY) // 后右
            baseCorners[3] = Offset(baseCenter.x - perspectiveOffsetX, baseCenter.y - perspectiveOffsetY) // 后左

            // 锥顶（位于底部中心正上方）
            val topApex = Offset(baseCenter.x, baseCenter.y - height)

            // 绘制底部四边形
            canvas.drawLine(baseCorners[0]!!.x, baseCorners[0]!!.y, baseCorners[1]!!.x, baseCorners[1]!!.y, paint) // 前底边
            canvas.drawLine(baseCorners[0]!!.x, baseCorners[0]!!.y, baseCorners[3]!!.x, baseCorners[3]!!.y, paint) // 左底边
            canvas.drawLine(baseCorners[1]!!.x, baseCorners[1]!!.y, baseCorners[2]!!.x, baseCorners[2]!!.y, paint) // 右底边
            // The back base edge is dashed only when height is positive. At zero or below, the
            // apex no longer rises above it, so it is solid.
            if (height > 0f) {
                canvas.drawLine(baseCorners[2]!!.x, baseCorners[2]!!.y, baseCorners[3]!!.x, baseCorners[3]!!.y, hiddenLinePaint) // 后底边
            } else {
                canvas.drawLine(baseCorners[2]!!.x, baseCorners[2]!!.y, baseCorners[3]!!.x, baseCorners[3]!!.y, paint) // 后底边
            }


            // 绘制底部各顶点到锥顶的侧棱
            for (i in 0..3) {
                // The two edges from the front corners (indices 0 and 1) are solid. The two from
                // the back corners are always dashed, whatever the sign of height.
                val startPointLine = if (i < 2) paint else hiddenLinePaint
                canvas.drawLine(baseCorners[i]!!.x, baseCorners[i]!!.y, topApex.x, topApex.y, startPointLine)
            }

            // Fills are drawn after the outline, so the translucent colour lies over the edges.
            // Three faces are filled: the apex with corners 0–1, with 1–2, and with 2–3. Each sets
            // the shared fill paint's alpha to 0.6 of the outline alpha.
            if (filled) {
                val fillPaint = Paint(paint).apply {
                    style = Paint.Style.FILL
                }
                // Front-facing faces
                for (i in 0..2) {
                    val j = (i + 1) % 4
                    if (i < 2) {
                        canvas.drawPath(AndroidPath().apply {
                            moveTo(topApex.x, topApex.y)
                            lineTo(baseCorners[i]!!.x, baseCorners[i]!!.y)
                            lineTo(baseCorners[j]!!.x, baseCorners[j]!!.y)
                            close()
                        }, fillPaint.apply {
                            alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                        })
                    }
                }

                canvas.drawPath(AndroidPath().apply {
                    moveTo(topApex.x, topApex.y)
                    lineTo(baseCorners[2]!!.x, baseCorners[2]!!.y)
                    lineTo(baseCorners[3]!!.x, baseCorners[3]!!.y)
                    close()
                }, fillPaint.apply {
                    alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                })
            }
        }
    }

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

        /**
         * Draws a pie slice with angles in degrees, clockwise from +x on screen. A small dot marks
         * the centre in both modes, with its radius capped at 10.
         */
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

            // The arc's bounding square. With center (0,0), radius 100, start 0 and sweep 90, the
            // arc runs from (100,0) to (0,100).
            val rectF = RectF(
                center.x - radius, center.y - radius,
                center.x + radius, center.y + radius
            )

            // 绘制扇形中心点
            drawPointAsCircle(canvas, center.x, center.y, color.toArgb(), minOf(strokeWidth, 10f))

            // Filled mode builds a path from the centre to the arc start, along the arc and closed
            // back to the centre, so the slice has no dashed radii. Outline mode draws the arc
            // with the main paint and the two radii with the thinner, fainter hidden paint.
            if (filled) {
                // 填充模式：用Path绘制扇形
                val path = android.graphics.Path()

                // 移动到圆心
                path.moveTo(center.x, center.y)

                // 计算圆弧起点并添加一条线到起点
                val startRad = Math.toRadians(startAngle.toDouble())
                val startX = center.x + radius * cos(startRad).toFloat()
                val startY = center.y + radius * sin(startRad).toFloat()
                // Moving to the arc start first means the following arcTo adds no visible joining
                // segment. Because forceMoveTo is false, arcTo connects from the current point,
                // which is already at the arc start.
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
        /**
         * Draws a wave along the line from start to end, offset perpendicular to it by amplitude ×
         * sin(360° × frequency × t + phase), with t running from 0 to 1 along the line. frequency
         * is therefore the number of full periods between the two points.
         */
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
            // A zero-length line has no direction to sample along, so nothing is drawn.
            if (length <= 0) return

            val normX = dx / length
            val normY = dy / length
            // The perpendicular is the direction rotated by 90 degrees. For a line along +x it is
            // (0,1), so positive values push the curve downward on screen.
            val perpX = -normY
            val perpY = normX

            val path = android.graphics.Path()
            path.moveTo(start.x, start.y)

            // Example: length 200 gives a step of 2. With frequency 2, amplitude 30 and sine, step
            // 13 (pos 26, t 0.13) gives an angle of 93.6 and an offset of about 29.9. At pos 50
            // the angle is 180 and the offset is 0.
            val steps = 100
            val stepSize = length / steps

            for (i in 1..steps) {
                val pos = i * stepSize
                val baseX = start.x + pos * normX
                val baseY = start.y + pos * normY

                // Cosine is the sine shifted by 90 degrees. The angle is reduced modulo 360 before
                // being converted to radians.
                val phase = if (isSine) 0f else 90f
                val relativePos = pos / length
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

        /**
         * Strokes a prebuilt Compose path and adds a solid two-stroke head at its end, pointing
         * along the path's final tangent.
         */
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

            // Only the Android-backed Compose path exposes internalPath. Any other Path
            // implementation makes this draw throw UnsupportedOperationException.
            val androidPath = (path as? androidx.compose.ui.graphics.AndroidPath)?.internalPath
                ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
            canvas.drawPath(androidPath, paint)

            // PathMeasure starts on the first contour, so the length and end point refer to that
            // contour only. forceClosed false keeps an open path open.
            val pathMeasure = PathMeasure(androidPath, false)
            val pathLength = pathMeasure.length
            if (pathLength > 0) {
                val pos = FloatArray(2)
                val tangent = FloatArray(2)
                // getPosTan at the full length gives the end point and a unit tangent pointing in
                // the path's direction of travel.
                pathMeasure.getPosTan(pathLength, pos, tangent)

                val arrowLength = strokeWidth * 4f
                val arrowAngle = Math.toRadians(30.0)

                val dx = tangent[0].toDouble()
                val dy = tangent[1].toDouble()
                val point = pos

                // 终点处的两条箭头边：切线方向分别旋转±30°后反向
                val x1 = point[0]
                val y1 = point[1]
                // As in Arrow, the strokes run back from the end, each rotated 30 degrees from the
                // tangent. For tangent (1,0) and width 2 (length 8) they end at (x1 − 6.93, y1 −
                // 4) and (x1 − 6.93, y1 + 4).
                val x2 = x1 - (dx * cos(arrowAngle) - dy * sin(arrowAngle)).toFloat() * arrowLength
                val y2 = y1 - (dy * cos(arrowAngle) + dx * sin(arrowAngle)).toFloat() * arrowLength
                val x3 = x1 - (dx * cos(arrowAngle) + dy * sin(arrowAngle)).toFloat() * arrowLength
                val y3 = y1 - (dy * cos(arrowAngle) - dx * sin(arrowAngle)).toFloat() * arrowLength

                val arrowPaint = Paint(paint).apply { pathEffect = null }
                canvas.drawLine(x1, y1, x2, y2, arrowPaint)
                canvas.drawLine(x1, y1, x3, y3, arrowPaint)
            }
        }
    }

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
        /**
         * Strokes a freehand path, or draws a dot when the path has no extent. revision takes part
         * in equals and hashCode, so the same path object with a new revision compares as a
         * different operation.
         */
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@StrokePath.color.toArgb()
                strokeWidth = this@StrokePath.strokeWidth
                this.style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
                // The qualified receiver picks the operation's flag. The bare strokeWidth resolves
                // to the paint's own width, which was just assigned the same value.
                applyDashEffect(this@StrokePath.isDashed, strokeWidth)
            }
            val androidPath = path.asAndroidPath()
            val bounds = android.graphics.RectF()
            androidPath.computeBounds(bounds, true)
            // A path whose exact bounds are at most half a unit in both directions, such as a
            // single tap, counts as a dot.
            val isDot = bounds.width() <= 0.5f && bounds.height() <= 0.5f
            if (isDot) {
                // The dot is a filled, dash-free circle at firstPoint, not at the path's own
                // coordinates. Width 6 gives radius 3; width 1 gives 0.5, which is raised to the
                // minimum of 1.
                val radius = (strokeWidth / 2f).coerceAtLeast(1f)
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
        /**
         * An axis-aligned square of sideLength from topLeft. Filled uses FILL_AND_STROKE and skips
         * the dash.
         */
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Square.color.toArgb()
                strokeWidth = this@Square.strokeWidth
                this.style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            val right = topLeft.x + sideLength
            val bottom = topLeft.y + sideLength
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
        /**
         * Draws a sphere as its outline circle plus an equator ellipse half as tall: the front
         * half solid, the back half dashed. The hidden paint here keeps the main alpha and changes
         * only the width and the dash.
         */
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
            // With radius 100 the equator box is 200 wide and 100 tall. A sweep from 0 to 180
            // clockwise covers its lower, front half on screen.
            val arcBounds = RectF(
                center.x - radius,
                center.y - radius * 0.5f,
                center.x + radius,
                center.y + radius * 0.5f
            )
            canvas.drawArc(
                arcBounds,
                0f,
                180f,
                false,
                paint
            )
            canvas.drawArc(
                arcBounds,
                180f,
                180f,
                false,
                hiddenPaint
            )
        }
    }

    data class TextElement(
        val text: String,
        val position: Offset,
        val color: Color,
        val textSize: Float,
        val isBold: Boolean = false,
        val isItalic: Boolean = false,
        val rotation: Float = 0f,
        val width: Float = 300f
    ) : DrawOperation() {

        /**
         * Non-finite positions draw nothing. The text is laid out fresh on every call, translated
         * to position and rotated about the centre of the laid-out block. save and restore keep
         * the transform local to this draw.
         */
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            if (position.x.isInfinite() || position.x.isNaN()) return
            if (position.y.isInfinite() || position.y.isNaN()) return
            val layout = createLayout()
            canvas.save()
            canvas.translate(position.x, position.y)
            canvas.rotate(rotation, layout.width / 2f, layout.height / 2f)
            layout.draw(canvas)
            canvas.restore()
        }

        /**
         * Returns the axis-aligned box around the rotated text block. mapRect rotates the four
         * corners and takes their bounding box, which grows as the angle moves away from multiples
         * of 90. The box is then enlarged on every side by the text size, at least 2, because the
         * inset is negative: text size 24 adds 24 on each side.
         */
        fun rotatedBounds(): android.graphics.RectF {
            val layout = createLayout()
            val bounds = android.graphics.RectF(
                position.x,
                position.y,
                position.x + layout.width,
                position.y + layout.height
            )
            val matrix = android.graphics.Matrix().apply {
                setRotate(rotation, bounds.centerX(), bounds.centerY())
            }
            matrix.mapRect(bounds)
            // 按字号（至少 2）向外扩展作为内边距，避免文字紧贴选择框
            val inset = -textSize.coerceAtLeast(2f)
            bounds.inset(inset, inset)
            return bounds
        }

        /**
         * Builds the StaticLayout shared by drawing and rotatedBounds, so both see the same
         * wrapping. Lines wrap at width, truncated to whole pixels and never below 1. Bold and
         * italic map onto the four Typeface styles of the default family. setIncludePad(false)
         * drops the extra top and bottom font padding, so the height covers just the lines.
         */
        private fun createLayout(): StaticLayout {
            val layoutWidth = width.toInt().coerceAtLeast(1)
            val paint = android.text.TextPaint().apply {
                color = this@TextElement.color.toArgb()
                this.textSize = this@TextElement.textSize
                isAntiAlias = true
                typeface = android.graphics.Typeface.create(
                    android.graphics.Typeface.DEFAULT,
                    when {
                        isBold && isItalic -> android.graphics.Typeface.BOLD_ITALIC
                        isBold -> android.graphics.Typeface.BOLD
                        isItalic -> android.graphics.Typeface.ITALIC
                        else -> android.graphics.Typeface.NORMAL
                    }
                )
            }
            return StaticLayout.Builder.obtain(text, 0, text.length, paint, layoutWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build()
        }
    }

    data class Trapezoid(
        val bottomLeft: Offset,
        val bottomWidth: Float,
        val topWidth: Float,
        val height: Float,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        val isDashed: Boolean
    ) : DrawOperation() {

        /**
         * An isosceles trapezoid. The bottom edge starts at bottomLeft, and the top edge lies
         * height units above it (smaller y), centred over it.
         */
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Trapezoid.color.toArgb()
                strokeWidth = this@Trapezoid.strokeWidth
                style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            if (!filled) paint.applyDashEffect(isDashed, paint.strokeWidth)

            // deltaX insets each top corner by half the width difference. Bottom width 200, top
            // width 100 and height 80 from (0,300) give (0,300), (200,300), (150,220) and
            // (50,220). A top wider than the bottom makes deltaX negative, so the top overhangs
            // both sides.
            val deltaX = (bottomWidth - topWidth) / 2
            val path = android.graphics.Path().apply {
                moveTo(bottomLeft.x, bottomLeft.y)
                lineTo(bottomLeft.x + bottomWidth, bottomLeft.y)
                lineTo(bottomLeft.x + bottomWidth - deltaX, bottomLeft.y - height)
                lineTo(bottomLeft.x + deltaX, bottomLeft.y - height)
                close()
            }
            canvas.drawPath(path, paint)
        }
    }

    data class TriangularPyramid(
        val baseCenter: Offset,
        val baseRadius: Float,
        val height: Float,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false,
        val isDashed: Boolean = false
    ) : DrawOperation() {
        /**
         * A triangular pyramid with one base corner toward the viewer. The far base edge is dashed
         * when the apex rises above the base. No stroke cap is set, so line ends use the Paint
         * default butt cap rather than round.
         */
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                this.color = this@TriangularPyramid.color.toArgb()
                this.strokeWidth = this@TriangularPyramid.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                isAntiAlias = true
            }
            applyDashEffect(paint, isDashed, paint.strokeWidth)

            // 隐藏线画笔（被遮挡的后侧棱虚线）
            val hiddenPaint = Paint(paint).apply {
                strokeWidth = this@TriangularPyramid.strokeWidth * hiddenStrokeWidthScale
                pathEffect = hiddenPathEffect(strokeWidth)
                alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
            }

            // 底部三角形的三个顶点坐标
            // 从 vertex1 出发的两条边长为 baseRadius * 1.5
            val triangleHeight = baseRadius * 1.5f
            // With baseCenter (0,0) and baseRadius 100, vertex1 is (0,50). The other two corners
            // sit 150 × cos 30 ≈ 129.9 to either side and 150 × sin 30 = 75 higher, at
            // (-129.9,-25) and (129.9,-25).
            val vertex1 = Offset(baseCenter.x, baseCenter.y + baseRadius * 0.5f)
            val angle = Math.toRadians(60.0)
            val vertex2 = Offset(
                vertex1.x - triangleHeight * kotlin.math.cos(angle / 2).toFloat(),
                vertex1.y - triangleHeight * kotlin.math.sin(angle / 2).toFloat()
            )
            val vertex3 = Offset(
                vertex1.x + triangleHeight * kotlin.math.cos(angle / 2).toFloat(),
                vertex1.y - triangleHeight * kotlin.math.sin(angle / 2).toFloat()
            )

            val baseTriangle = arrayOf(vertex1, vertex2, vertex3)
            // The apex is height units above baseCenter, not above the triangle's centroid, which
            // here lies lower at y = baseCenter.y.
            val apex = Offset(baseCenter.x, baseCenter.y - height)

            // 底部三角形边：离观察者最远的一条隐藏，其余两条可见
            canvas.drawLine(baseTriangle[0].x, baseTriangle[0].y, baseTriangle[1].x, baseTriangle[1].y, paint)
            canvas.drawLine(baseTriangle[0].x, baseTriangle[0].y, baseTriangle[2].x, baseTriangle[2].y, paint)
            // 隐藏边 vertex2-vertex3（底边最远边），兼容 height=0 平面
            canvas.drawLine(baseTriangle[1].x, baseTriangle[1].y,
                baseTriangle[2].x, baseTriangle[2].y,
                if (height > 0f) hiddenPaint else paint)
            // 侧棱从顶点到各底部点
            for (point in baseTriangle) {
                // All three side edges use the main paint, including those running to the two far
                // base corners.
                canvas.drawLine(point.x, point.y, apex.x, apex.y, paint)
            }

            // 填充三棱锥侧面
            if (filled) {
                // Faces are filled after the outlines, so the 0.6-alpha colour lies over the
                // edges. Each face is a separate translucent draw, so wherever faces overlap their
                // colours add up.
                val fillPaint = Paint(paint).apply {
                    style = Paint.Style.FILL
                    alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                }
                // vertex1 两侧的侧面：apex, vertex1, vertex2 与 apex, vertex1, vertex3
                for (i in 1..2) {
                    val path = android.graphics.Path().apply {
                        moveTo(apex.x, apex.y)
                        lineTo(baseTriangle[0].x, baseTriangle[0].y)
                        lineTo(baseTriangle[i].x, baseTriangle[i].y)
                        close()
                    }
                    fillPaint.alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                    canvas.drawPath(path, fillPaint)
                }
                // 后侧面：apex, vertex2, vertex3
                val basePath = android.graphics.Path().apply {
                    moveTo(apex.x, apex.y)
                    lineTo(baseTriangle[1].x, baseTriangle[1].y)
                    lineTo(baseTriangle[2].x, baseTriangle[2].y)
                    close()
                }
                fillPaint.alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                canvas.drawPath(basePath, fillPaint)
            }
        }
    }
}
