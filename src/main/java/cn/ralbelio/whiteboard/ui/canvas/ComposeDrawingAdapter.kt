/*
 * Renders whiteboard drawing operations into a Compose DrawScope. A caller first hands over the
 * current scope with bind, then passes each DrawOperation to drawOperation, which dispatches by
 * subtype to a private renderer; text and image elements skip Compose and draw themselves on the
 * native canvas. Most renderers build their stroke style through pathEffect, draw the shape, and
 * end with drawInfo, which paints a measurement label on a translucent box using paint objects and
 * rectangles reused across calls. The 3D solids split their edges into visible strokes and faded,
 * thinner, always-dashed strokes, both scaled by hiddenStrokeWidthScale. drawScope is lateinit, so
 * any drawing call made before the first bind throws UninitializedPropertyAccessException.
 */
package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Paint
import android.graphics.PathMeasure
import android.graphics.Rect
import android.graphics.RectF

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb

import cn.ralbelio.whiteboard.ui.tools.data.ToolType

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Stateful renderer: it keeps the scope from the latest bind call and the scratch Paint and Rect
 * objects that drawInfo reuses. Each label call overwrites the colour and text size left by the
 * call before it, so labels never inherit settings from each other.
 */
class ComposeDrawingAdapter {
    /**
     * Set only by bind and read by every drawing method. It is replaced, never cleared, so it
     * keeps pointing at the last scope bound until bind is called again with a new one.
     */
    private lateinit var drawScope: DrawScope

    /**
     * Reused for every label; drawInfo rewrites its colour and textSize on each call, so a
     * previous label's settings never leak into the next one.
     */
    private val infoTextPaint = Paint().apply {
        isAntiAlias = true
    }

    /**
     * Background paint for label boxes; only its colour changes per call, while the fill style and
     * antialiasing set here stay for the life of the adapter.
     */
    private val infoBackgroundPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    /**
     * Scratch holders written by drawInfo: first the measured text bounds, then the background box
     * derived from them. Reusing them means no Rect or RectF is allocated per label during a draw
     * pass.
     */
    private val infoTextBounds = Rect()
    private val infoBackgroundRect = RectF()

    /**
     * Must run with the scope of the current draw pass before drawOperation or drawInfo. Only one
     * scope is held, so drawing into two scopes at once through one adapter would mix their
     * targets.
     */
    fun bind(drawScope: DrawScope) {
        this.drawScope = drawScope
    }

    /**
     * Chooses the stroke dash effect. A null filled marks shapes that are never filled, which dash
     * whenever isDashed is true. For fillable shapes, dashing applies only when isDashed is true
     * and filled is false; filled shapes get null because they are drawn with Fill. Dash and gap
     * both equal twice the stroke width, e.g. width 4 gives 8 px on and 8 px off, starting at
     * phase 0. Null means a solid line.
     */
    fun pathEffect(isDashed: Boolean, filled: Boolean?, strokeWidth: Float): PathEffect? {
        return when {
            filled == null -> if (isDashed) {
                val dashLength = strokeWidth * 2
                PathEffect.dashPathEffect(floatArrayOf(dashLength, dashLength), 0f)
            } else {
                null
            }
            // Here filled is already known to be non-null, so Kotlin smart-casts it and !filled is
            // a plain Boolean test.
            isDashed && !filled -> {
                val dashLength = strokeWidth * 2
                PathEffect.dashPathEffect(floatArrayOf(dashLength, dashLength), 0f)
            }
            else -> null
        }
    }

    // Scale applied to the width and alpha of hidden (occluded) edges of 3D shapes.
    var hiddenStrokeWidthScale = 0.5f

    /**
     * Always returns a dash, whatever the operation's isDashed flag says; it marks occluded edges
     * of solids and content-cut paths. The dash length is based on the full stroke width even when
     * the hidden stroke itself is drawn narrower, so hidden edges get relatively long dashes:
     * width 4 drawn at scale 0.5 is a 2 px line with 8 px dashes.
     */
    fun hiddenPathEffect(strokeWidth: Float): PathEffect {
        val dashLength = strokeWidth * 2
        return PathEffect.dashPathEffect(floatArrayOf(dashLength, dashLength), 0f)
    }

    /**
     * Pure dispatch with no drawing state of its own: the order in which operations reach the
     * screen is the order of the caller's calls, so later operations paint over earlier ones.
     */
    fun drawOperation(operation: DrawOperation) {
        when (operation) {
            is DrawOperation.StrokePath -> drawStrokePath(operation)
            is DrawOperation.Line -> drawLine(operation)
            is DrawOperation.Rectangle -> drawRectangle(operation)
            is DrawOperation.Circle -> drawCircle(operation)
            is DrawOperation.Arrow -> drawArrow(operation)
            is DrawOperation.EraserStroke -> drawEraser(operation)
            is DrawOperation.SmoothLineWithArrow -> drawSmoothLineWithArrow(operation)
            is DrawOperation.CurvedArrow -> drawCurvedArrow(operation)
            is DrawOperation.DoubleArrow -> drawDoubleArrow(operation)
            is DrawOperation.CartesianCoordinateSystem -> drawCartesianCoordinateSystem(operation)
            is DrawOperation.Ellipse -> drawEllipse(operation)
            is DrawOperation.Square -> drawSquare(operation)
            is DrawOperation.RegularPolygon -> drawRegularPolygon(operation)
            is DrawOperation.Parallelogram -> drawParallelogram(operation)
            is DrawOperation.Trapezoid -> drawTrapezoid(operation)
            is DrawOperation.Parabola -> drawParabola(operation)
            is DrawOperation.SineCosineWave -> drawSineCosineWave(operation)
            is DrawOperation.DrawPolyline -> drawDrawPolyline(operation)
            is DrawOperation.Sector -> drawSector(operation)
            is DrawOperation.Cuboid -> drawCuboid(operation)
            is DrawOperation.Cylinder -> drawCylinder(operation)
            is DrawOperation.Sphere -> drawSphere(operation)
            is DrawOperation.Cone -> drawCone(operation)
            is DrawOperation.TriangularPyramid -> drawTriangularPyramid(operation)
            is DrawOperation.QuadrangularPyramid -> drawQuadrangularPyramid(operation)
            is DrawOperation.FrustumOfPyramid -> drawFrustumOfPyramid(operation)
            is DrawOperation.FrustumOfCone -> drawFrustumOfCone(operation)
            is DrawOperation.ContentCutPath -> drawContentCutPath(operation)
            // Text and images have no Compose renderer; they draw themselves on the native canvas.
            is DrawOperation.ImageElement,
            is DrawOperation.TextElement -> operation.drawOnAndroidCanvas(drawScope.drawContext.canvas.nativeCanvas)
        }
    }

    /**
     * Free-hand stroke: the pre-built path is stroked with round caps and joins so successive
     * segments blend smoothly. filled is passed as null, so isDashed alone decides the dash. No
     * label is drawn for free-hand strokes.
     */
    private fun drawStrokePath(operation: DrawOperation.StrokePath) {
        drawScope.drawPath(
            path = operation.path,
            color = operation.color,
            style = Stroke(
                width = operation.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = pathEffect(
                    isDashed = operation.isDashed,
                    filled = null,
                    strokeWidth = operation.strokeWidth
                )
            )
        )
    }

    /**
     * Straight segment followed by a length label; the line and its label share the operation's
     * colour.
     */
    private fun drawLine(operation: DrawOperation.Line) {
        val pathEffect = pathEffect(operation.isDashed, null, operation.strokeWidth)
        drawScope.drawLine(
            color = operation.color,
            start = operation.start,
            end = operation.end,
            strokeWidth = operation.strokeWidth,
            cap = StrokeCap.Round,
            pathEffect = pathEffect
        )

        // Euclidean distance in pixels; the label shows it divided by 10 with one decimal. A
        // segment from (0,0) to (30,40) has distance 50 and reads l:5.0.
        val distance = operation.start.getDistance(operation.end)
        // String.format uses the device's default locale, so the decimal separator in every label
        // here may be a comma rather than a point.
        val infoText = String.format("l:%.1f", distance/10)
        // Label anchored at the segment midpoint and shifted 20 px left and 20 px up so it sits
        // beside the line rather than on it; drawInfo treats the y value as the text baseline.
        drawInfo(
            infoText,
            (operation.start.x + operation.end.x) / 2 - 20,
            (operation.start.y + operation.end.y) / 2 - 20,
            operation.color
        )
    }

    /**
     * Filled rectangles use Fill, so stroke width and dashing do not apply; outlines use round
     * joins, which round the outer corners of the stroke.
     */
    private fun drawRectangle(operation: DrawOperation.Rectangle) {
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        drawScope.drawRect(
            color = operation.color,
            topLeft = operation.topLeft,
            size = operation.size,
            style = if (operation.filled) {
                Fill
            } else {
                Stroke(
                    width = operation.strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = pathEffect
                )
            }
        )

        // Width and height each divided by 10, e.g. a 200 by 80 rectangle reads w:20.0 h:8.0. The
        // values come straight from operation.size.
        val infoText = String.format("w:%.1f h:%.1f", operation.size.width/10, operation.size.height/10)
        // Placed near the rectangle's centre and shifted 40 px left so the text roughly straddles
        // the middle.
        drawInfo(
            infoText,
            operation.topLeft.x + operation.size.width / 2-40,
            operation.topLeft.y + operation.size.height / 2,
            operation.color
        )
    }

    /**
     * Circle from centre and radius; the fill and stroke choice follows the same pattern as
     * rectangles.
     */
    private fun drawCircle(operation: DrawOperation.Circle) {
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        drawScope.drawCircle(
            color = operation.color,
            radius = operation.radius,
            center = operation.center,
            style = if (operation.filled) {
                Fill
            } else {
                Stroke(
                    width = operation.strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = pathEffect
                )
            }
        )

        // Only the radius is reported, divided by 10: radius 75 reads r:7.5.
        val infoText = String.format("r:%.1f", operation.radius/10)
        drawInfo(infoText, operation.center.x - 20, operation.center.y, operation.color)
    }

    /**
     * The shaft honours isDashed, but the two head strokes are drawn without a path effect, so a
     * dashed arrow still has a solid head. The head here is 6 times the stroke width, larger than
     * the 4 times used by drawArrowHead for the other arrow shapes.
     */
    private fun drawArrow(operation: DrawOperation.Arrow) {
        val pathEffect = pathEffect(operation.isDashed, null, operation.strokeWidth)
        drawScope.drawLine(
            color = operation.color,
            start = operation.start,
            end = operation.end,
            strokeWidth = operation.strokeWidth,
            cap = StrokeCap.Round,
            pathEffect = pathEffect
        )

        // Direction vector from start to end; it is normalised below to orient the head.
        val dx = operation.end.x - operation.start.x
        val dy = operation.end.y - operation.start.y
        val length = sqrt(dx * dx + dy * dy)
        // A zero-length arrow skips the head, which avoids dividing by zero; the label is still
        // drawn afterwards and reads l:0.0.
        if (length > 0) {
            // Barb length grows with stroke width: a stroke of 3 gives 18 px barbs.
            val arrowLength = operation.strokeWidth * 6
            val angle = Math.PI / 6 // 30 度
            val unitX = dx / length
            val unitY = dy / length

            // Each barb end is the arrow tip minus the unit direction rotated by plus or minus 30
            // degrees, times arrowLength. For a rightward arrow, unit (1,0) and length 18, barb 1
            // ends near tip + (-15.6, -9) and barb 2 near tip + (-15.6, +9).
            val arrowX1 = operation.end.x - (unitX * cos(angle) - unitY * sin(angle)).toFloat() * arrowLength
            val arrowY1 = operation.end.y - (unitY * cos(angle) + unitX * sin(angle)).toFloat() * arrowLength
            val arrowX2 = operation.end.x - (unitX * cos(angle) + unitY * sin(angle)).toFloat() * arrowLength
            val arrowY2 = operation.end.y - arrowLength * (unitY * cos(angle) - unitX * sin(angle)).toFloat()

            // No pathEffect is passed, so both barbs stay solid even when the shaft is dashed.
            drawScope.drawLine(
                color = operation.color,
                start = operation.end,
                end = Offset(arrowX1, arrowY1),
                strokeWidth = operation.strokeWidth,
                cap = StrokeCap.Round
            )
            drawScope.drawLine(
                color = operation.color,
                start = operation.end,
                end = Offset(arrowX2, arrowY2),
                strokeWidth = operation.strokeWidth,
                cap = StrokeCap.Round
            )
        }

        // Same label rule as a plain line: the length divided by 10, placed at the midpoint and
        // shifted up and left.
        val infoText = String.format("l:%.1f", length/10)
        drawInfo(
            infoText,
            (operation.start.x + operation.end.x) / 2 - 20,
            (operation.start.y + operation.end.y) / 2 - 20,
            operation.color
        )
    }

    /**
     * Erases by painting opaque white over earlier content with round caps and joins; pixels are
     * covered, not cleared, so the result looks erased only where the background is white.
     */
    private fun drawEraser(operation: DrawOperation.EraserStroke) {
        drawScope.drawPath(
            path = operation.path,
            color = Color.White,
            style = Stroke(
                width = operation.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }

    /**
     * Strokes the supplied path as drawn, then measures it with the platform PathMeasure to find
     * the direction at its very end, where a single arrowhead is placed.
     */
    private fun drawSmoothLineWithArrow(operation: DrawOperation.SmoothLineWithArrow) {
        val pathEffect = pathEffect(operation.isDashed, null, operation.strokeWidth)
        drawScope.drawPath(
            path = operation.path,
            color = operation.color,
            style = Stroke(
                width = operation.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = pathEffect
            )
        )

        // asAndroidPath exposes the underlying android.graphics.Path so PathMeasure can walk it;
        // forceClosed is false so an open curve is measured exactly as drawn.
        val androidPath = operation.path.asAndroidPath()
        val pathMeasure = PathMeasure(androidPath, false)
        // PathMeasure reports the length of its current contour, which is the first one here, so
        // the head follows the end of that contour.
        val pathLength = pathMeasure.length
        // A path with no length, such as an empty path or a single point, gets no arrowhead.
        if (pathLength > 0) {
            val endPoint = FloatArray(2)
            val tangent = FloatArray(2)
            // getPosTan fills endPoint with the position and tangent with the direction at the
            // given distance; when it returns false no head is drawn.
            if (pathMeasure.getPosTan(pathLength, endPoint, tangent)) {
                // The tangent is normalised again before use, and the head is drawn only when its
                // length is non-zero.
                val length = sqrt(tangent[0] * tangent[0] + tangent[1] * tangent[1])
                if (length > 0) {
                    drawArrowHead(
                        end = Offset(endPoint[0], endPoint[1]),
                        dirX = tangent[0] / length,
                        dirY = tangent[1] / length,
                        color = operation.color,
                        strokeWidth = operation.strokeWidth
                    )
                }
            }
        }
    }

    /**
     * Quadratic Bézier from the first control point, bent by the second, to the last; any points
     * between index 1 and the last entry are not used.
     */
    private fun drawCurvedArrow(operation: DrawOperation.CurvedArrow) {
        // With fewer than three points nothing is drawn, not even the label.
        if (operation.controlPoints.size < 3) return

        val pathEffect = pathEffect(operation.isDashed, null, operation.strokeWidth)
        val startPoint = operation.controlPoints.first()
        val controlPoint = operation.controlPoints[1]
        val endPoint = operation.controlPoints.last()

        val path = Path().apply {
            moveTo(startPoint.x, startPoint.y)
            quadraticBezierTo(controlPoint.x, controlPoint.y, endPoint.x, endPoint.y)
        }

        drawScope.drawPath(
            path = path,
            color = operation.color,
            style = Stroke(
                width = operation.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = pathEffect
            )
        )

        // The head direction is the chord from the curve point at t = 0.96 to the end, close to
        // the end tangent. With start (0,0), control (50,100), end (100,0), the point at 0.96 is
        // (96, 7.68), so the head points along (4, -7.68).
        val tangentPoint = quadraticBezierPoint(startPoint, controlPoint, endPoint, 0.96f)
        val dirX = endPoint.x - tangentPoint.x
        val dirY = endPoint.y - tangentPoint.y
        val length = sqrt(dirX * dirX + dirY * dirY)
        // The chord has zero length only in degenerate input, such as all three points equal; the
        // head is then skipped.
        if (length > 0) {
            drawArrowHead(
                end = endPoint,
                dirX = dirX / length,
                dirY = dirY / length,
                color = operation.color,
                strokeWidth = operation.strokeWidth
            )
        }

        if (operation.controlPoints.size >= 2) {
            // The label measures the straight chord from start to end, not the length along the
            // curve.
            val distance = startPoint.getDistance(endPoint)
            val infoText = String.format("l:%.1f", distance/10)
            drawInfo(
                infoText,
                (startPoint.x + endPoint.x) / 2 - 20,
                (startPoint.y + endPoint.y) / 2 - 20,
                operation.color
            )
        }
    }

    /**
     * Straight shaft with a head at each end; the shaft honours isDashed while both heads are
     * solid.
     */
    private fun drawDoubleArrow(operation: DrawOperation.DoubleArrow) {
        val pathEffect = pathEffect(operation.isDashed, null, operation.strokeWidth)
        drawScope.drawLine(
            color = operation.color,
            start = operation.start,
            end = operation.end,
            strokeWidth = operation.strokeWidth,
            cap = StrokeCap.Round,
            pathEffect = pathEffect
        )

        val dirX = operation.end.x - operation.start.x
        val dirY = operation.end.y - operation.start.y
        val length = sqrt(dirX * dirX + dirY * dirY)
        if (length > 0) {
            val normalizedX = dirX / length
            val normalizedY = dirY / length
            // Each head's direction points outward from the shaft, so the start uses the reversed
            // vector; drawArrowHead subtracts the rotated direction, which makes both heads' barbs
            // trail back over the line.
            drawArrowHead(operation.start, -normalizedX, -normalizedY, operation.color, operation.strokeWidth)
            drawArrowHead(operation.end, normalizedX, normalizedY, operation.color, operation.strokeWidth)
        }

        // Length label computed from the same direction vector, so a zero-length double arrow
        // still gets an l:0.0 label.
        val infoText = String.format("l:%.1f", length/10)
        drawInfo(
            infoText,
            (operation.start.x + operation.end.x) / 2 - 20,
            (operation.start.y + operation.end.y) / 2 - 20,
            operation.color
        )
    }

    /**
     * Oval inscribed in the box given by topLeft and size, filled or stroked as for rectangles.
     */
    private fun drawEllipse(operation: DrawOperation.Ellipse) {
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        drawScope.drawOval(
            color = operation.color,
            topLeft = operation.topLeft,
            size = operation.size,
            style = if (operation.filled) {
                Fill
            } else {
                Stroke(
                    width = operation.strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = pathEffect
                )
            }
        )

        // Reports the bounding box width and height, not the radii: an ellipse 120 wide and 60
        // tall reads w:12.0 h:6.0.
        val infoText = String.format("w:%.1f h:%.1f", operation.size.width/10, operation.size.height/10)
        drawInfo(
            infoText,
            operation.topLeft.x + operation.size.width / 2-40,
            operation.topLeft.y + operation.size.height / 2,
            operation.color
        )
    }

    /**
     * Uses sideLength for both dimensions, growing right and down from topLeft.
     */
    private fun drawSquare(operation: DrawOperation.Square) {
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        drawScope.drawRect(
            color = operation.color,
            topLeft = operation.topLeft,
            size = androidx.compose.ui.geometry.Size(operation.sideLength, operation.sideLength),
            style = if (operation.filled) {
                Fill
            } else {
                Stroke(
                    width = operation.strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = pathEffect
                )
            }
        )

        // Side length divided by 10: a 120 px side reads a:12.0, placed near the square's centre.
        val infoText = String.format("a:%.1f", operation.sideLength/10)
        drawInfo(
            infoText,
            operation.topLeft.x + operation.sideLength / 2 - 20,
            operation.topLeft.y + operation.sideLength / 2,
            operation.color
        )
    }

    /**
     * The top edge is shifted right by height times skew while the bottom edge stays at topLeft.x.
     * With topLeft (0,0), width 200, height 100 and skew 0.3, the offset is 30 and the corners are
     * (30,0), (230,0), (200,100), (0,100); a negative skew leans the top the other way.
     */
    private fun drawParallelogram(operation: DrawOperation.Parallelogram) {
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        val offset = operation.height * operation.skew
        val path = Path().apply {
            moveTo(operation.topLeft.x + offset, operation.topLeft.y)
            lineTo(operation.topLeft.x + operation.width + offset, operation.topLeft.y)
            lineTo(operation.topLeft.x + operation.width, operation.topLeft.y + operation.height)
            lineTo(operation.topLeft.x, operation.topLeft.y + operation.height)
            close()
        }

        drawScope.drawPath(
            path = path,
            color = operation.color,
            style = if (operation.filled) {
                Fill
            } else {
                Stroke(
                    width = operation.strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = pathEffect
                )
            }
        )

        // Reports width and height, not the length of the slanted sides.
        val infoText = String.format("w:%.1f h:%.1f", operation.width/10, operation.height/10)
        drawInfo(
            infoText,
            operation.topLeft.x + operation.width / 2-30,
            operation.topLeft.y + operation.height / 2,
            operation.color
        )
    }

    /**
     * Isosceles trapezoid built upward from bottomLeft, with the top edge centred over the bottom
     * edge.
     */
    private fun drawTrapezoid(operation: DrawOperation.Trapezoid) {
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        // Half the difference of the two widths: bottom 200 and top 100 give 50, so the top
        // corners sit 50 in from each end. If topWidth exceeds bottomWidth this is negative and
        // the top overhangs the base.
        val sideOffset = (operation.bottomWidth - operation.topWidth) / 2
        val path = Path().apply {
            // Screen y grows downward, so subtracting height places the top edge above the base.
            moveTo(operation.bottomLeft.x, operation.bottomLeft.y)
            lineTo(operation.bottomLeft.x + operation.bottomWidth, operation.bottomLeft.y)
            lineTo(operation.bottomLeft.x + operation.bottomWidth - sideOffset, operation.bottomLeft.y - operation.height)
            lineTo(operation.bottomLeft.x + sideOffset, operation.bottomLeft.y - operation.height)
            close()
        }

        drawScope.drawPath(
            path = path,
            color = operation.color,
            style = if (operation.filled) {
                Fill
            } else {
                Stroke(
                    width = operation.strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = pathEffect
                )
            }
        )

        // Bottom width, top width and height, each divided by 10, e.g. b:20.0 t:10.0 h:8.0.
        val infoText = String.format("b:%.1f t:%.1f h:%.1f", operation.bottomWidth/10, operation.topWidth/10, operation.height/10)
        drawInfo(
            infoText,
            operation.bottomLeft.x + operation.bottomWidth / 2 - 40,
            operation.bottomLeft.y - operation.height / 2,
            operation.color
        )
    }

    /**
     * Parabola with a vertical axis, through start and with its turning point at vertex, sampled
     * as 100 straight segments from start to the mirror image of start across the vertex.
     */
    private fun drawParabola(operation: DrawOperation.Parabola) {
        val pathEffect = pathEffect(operation.isDashed, null, operation.strokeWidth)
        // Both values are copied from operation.vertex and act as the turning point in the formula
        // below.
        val directrixX = operation.vertex.x
        val directrixY = operation.vertex.y
        // Coefficient a solved from y - vy = a (x - vx) squared at the start point. With vertex
        // (100,100) and start (0,200), a = 100 / 10000 = 0.01. When start.x equals the vertex x
        // the divisor is zero and a becomes infinite or NaN under float rules.
        val a = (operation.start.y - directrixY) / ((operation.start.x - directrixX) * (operation.start.x - directrixX))
        // Mirror of start.x across the vertex: 2 * 100 - 0 = 200 in the example, which makes the
        // drawn curve symmetric.
        val endX = (directrixX * 2 - operation.start.x)

        val path = Path().apply {
            moveTo(operation.start.x, operation.start.y)
            // 100 equal x steps; in the example dx is 2 and the last sample lands near x = 200
            // with y = 100 + 0.01 * 100 * 100 = 200, matching the start's height. The step
            // accumulates by addition, so the final x can differ slightly through float rounding.
            val dx = (endX - operation.start.x) / 100
            var x = operation.start.x
            repeat(100) {
                x += dx
                val y = directrixY + a * (x - directrixX) * (x - directrixX)
                lineTo(x, y)
            }
        }

        drawScope.drawPath(
            path = path,
            color = operation.color,
            style = Stroke(
                width = operation.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = pathEffect
            )
        )

        // Vertex coordinates divided by 10: a vertex at (100,100) reads v:(10.0,10.0).
        val infoText = "v:(${String.format("%.1f", operation.vertex.x/10)},${String.format("%.1f", operation.vertex.y/10)})"
        drawInfo(infoText, operation.vertex.x - 40, operation.vertex.y - 20, operation.color)
    }

    /**
     * Wave that runs along the segment from start to end, displaced sideways from it by amplitude
     * times the sine of the phase.
     */
    private fun drawSineCosineWave(operation: DrawOperation.SineCosineWave) {
        val pathEffect = pathEffect(operation.isDashed, null, operation.strokeWidth)
        val length = sqrt((operation.end.x - operation.start.x) * (operation.end.x - operation.start.x) +
                (operation.end.y - operation.start.y) * (operation.end.y - operation.start.y))
        // A zero-length segment draws nothing, and the label is skipped as well.
        if (length <= 0) return

        val unitX = (operation.end.x - operation.start.x) / length
        val unitY = (operation.end.y - operation.start.y) / length
        // The unit vector rotated by 90 degrees gives the sideways axis; for a rightward segment
        // it is (0, 1), which is downward on screen, so a positive wave value moves the curve down
        // there.
        val perpX = -unitY
        val perpY = unitX

        val path = Path().apply {
            moveTo(operation.start.x, operation.start.y)
            // 100 samples evenly spaced along the segment, the last one at the end point.
            val step = length / 100
            for (i in 1..100) {
                val t = i * step
                val x = operation.start.x + t * unitX
                val y = operation.start.y + t * unitY
                val phaseOffset = if (operation.isSine) 0f else 90f
                // Phase in degrees: t / length runs from 0 to 1, times frequency full cycles,
                // times 360, and cosine is sine shifted by 90 degrees. The % 360 keeps the angle
                // within one turn before converting to radians. At the midpoint with frequency 2
                // the angle is 360, which wraps to 0: a sine is back on the axis while a cosine is
                // at +amplitude.
                val waveValue = operation.amplitude * sin(((t / length * operation.frequency * 360f + phaseOffset) % 360f) * PI.toFloat() / 180f)
                lineTo(x + waveValue * perpX, y + waveValue * perpY)
            }
        }

        drawScope.drawPath(
            path = path,
            color = operation.color,
            style = Stroke(
                width = operation.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = pathEffect
            )
        )

        // Frequency is shown as is, while amplitude is divided by 10: a sine with amplitude 40 and
        // frequency 2 reads sin a:4.0 f:2.0.
        val infoText = String.format(
            "%s a:%.1f f:%.1f",
            if (operation.isSine) "sin" else "cos",
            operation.amplitude / 10,
            operation.frequency
        )
        drawInfo(infoText, operation.start.x, operation.start.y - 20, operation.color)
    }

    /**
     * Draws one segment of a polyline; previousLine, when present, links it to the segment drawn
     * before it.
     */
    private fun drawDrawPolyline(operation: DrawOperation.DrawPolyline) {
        val pathEffect = pathEffect(operation.isDashed, null, operation.strokeWidth)
        drawScope.drawLine(
            color = operation.color,
            start = operation.start,
            end = operation.end,
            strokeWidth = operation.strokeWidth,
            cap = StrokeCap.Round,
            pathEffect = pathEffect
        )

        // For the Triangle tool, an extra closing edge runs from the previous segment's start to
        // this segment's end, so the triangle is complete as soon as its second side exists.
        if (operation.toolType == ToolType.Triangle && operation.previousLine != null) {
            drawScope.drawLine(
                color = operation.color,
                start = operation.previousLine!!.start,
                end = operation.end,
                strokeWidth = operation.strokeWidth,
                cap = StrokeCap.Round,
                pathEffect = pathEffect
            )
        }

        // The angle is measured at the shared vertex, this segment's start, by the operation's own
        // calculateAngle from the previous start, the vertex and this end; it is printed with a
        // degree sign next to this segment's length divided by 10, shifted 60 px up and left of
        // the vertex.
        if (operation.previousLine != null && operation.showAngle) {
            val angle = operation.calculateAngle(operation.previousLine!!.start, operation.start, operation.end)
            val distance = operation.start.getDistance(operation.end)
            val infoText = String.format("α:%.1f° l:%.1f", angle, distance/10)
            drawInfo(
                infoText,
                operation.start.x - 60,
                operation.start.y - 60,
                operation.color
            )
        }
    }

    /**
     * start is the centre and end is one vertex, so the drag vector sets both the circumradius and
     * the rotation, and the first vertex always lands on end.
     */
    private fun drawRegularPolygon(operation: DrawOperation.RegularPolygon) {
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        val center = operation.start
        val dx = operation.end.x - operation.start.x
        val dy = operation.end.y - operation.start.y
        val radius = sqrt(dx * dx + dy * dy)
        // atan2 gives the screen angle of the drag. Dragging straight right gives 0, so a 4-sided
        // polygon gets vertices at 0, 90, 180 and 270 degrees: right, down, left, up, which is a
        // diamond rather than an axis-aligned square.
        val rotation = atan2(dy.toDouble(), dx.toDouble()).toFloat()

        val path = Path().apply {
            // Equal angular steps: 6 sides give steps of 60 degrees. With numberOfSides 0 the loop
            // runs no times and the path stays empty.
            val angleStep = 2 * PI.toFloat() / operation.numberOfSides
            for (i in 0 until operation.numberOfSides) {
                val angle = rotation + i * angleStep
                val x = center.x + radius * cos(angle)
                val y = center.y + radius * sin(angle)
                // The first vertex starts the contour; close() below adds the last edge back to
                // it.
                if (i == 0) {
                    moveTo(x, y)
                } else {
                    lineTo(x, y)
                }
            }
            close()
        }

        drawScope.drawPath(
            path = path,
            color = operation.color,
            style = if (operation.filled) {
                Fill
            } else {
                Stroke(
                    width = operation.strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = pathEffect
                )
            }
        )

        // Side count with %d and the circumradius divided by 10: six sides with radius 50 reads
        // n:6 r:5.0.
        val infoText = String.format("n:%d r:%.1f", operation.numberOfSides, radius/10)
        drawInfo(infoText, center.x - 30, center.y, operation.color)
    }

    /**
     * Oblique cuboid sketched from origin, width and height; depth is not an input but derived
     * from width. Edges are sorted into a solid path and a hidden path, then each path is drawn in
     * one call.
     */
    private fun drawCuboid(operation: DrawOperation.Cuboid) {
        val pathEffect = pathEffect(operation.isDashed, null, operation.strokeWidth)

        val origin = operation.origin
        val width = operation.width
        val height = operation.height
        // Depth is 1.5 times width and rises one third of itself. Width 60 gives depth 90 and rise
        // 30; with height 100 the vertical sides are 70 long.
        val depth = width * 3 / 2
        val depthRise = depth / 3
        val sideHeight = height - depthRise

        // With origin (0,0) and the numbers above, the other seven corners are (90,0), (-30,30),
        // (60,30), (0,70), (90,70), (-30,100) and (60,100); together with origin they are the
        // eight corners of the box.
        val topDepthCorner = Offset(origin.x + depth, origin.y)
        val topWidthCorner = Offset(origin.x + width - depth, origin.y + depthRise)
        val topFarCorner = Offset(origin.x + width, origin.y + depthRise)
        val bottomOrigin = Offset(origin.x, origin.y + sideHeight)
        val bottomDepthCorner = Offset(origin.x + depth, origin.y + sideHeight)
        val bottomWidthCorner = Offset(origin.x + width - depth, origin.y + height)
        val bottomFarCorner = Offset(origin.x + width, origin.y + height)

        // Each edge is added as its own subpath with moveTo, so edges meet only by sharing end
        // points and no stroke joins are applied between them.
        fun addLine(path: Path, start: Offset, end: Offset) {
            path.moveTo(start.x, start.y)
            path.lineTo(end.x, end.y)
        }

        // Edges on the far side go to hiddenPath and are drawn faded and dashed
        val solidPath = Path()
        val hiddenPath = Path()

        // The branches choose which three edges meeting at one corner are hidden, by comparing
        // height with depthRise and testing the sign of width. In every branch nine edges go to
        // solidPath and three to hiddenPath. Height 100 above rise 30 with width 60 takes the
        // first inner branch, hiding the three edges that meet at bottomOrigin.
        if (height > depthRise) {
            addLine(solidPath, origin, topDepthCorner)
            addLine(solidPath, topDepthCorner, topFarCorner)
            addLine(solidPath, topWidthCorner, topFarCorner)
            addLine(solidPath, origin, topWidthCorner)
            addLine(solidPath, topWidthCorner, bottomWidthCorner)
            addLine(solidPath, topDepthCorner, bottomDepthCorner)
            if (width > 0f) {
                addLine(solidPath, bottomWidthCorner, bottomFarCorner)
                addLine(solidPath, bottomDepthCorner, bottomFarCorner)
                addLine(solidPath, topFarCorner, bottomFarCorner)
                addLine(hiddenPath, origin, bottomOrigin)
                addLine(hiddenPath, bottomOrigin, bottomWidthCorner)
                addLine(hiddenPath, bottomOrigin, bottomDepthCorner)
            } else {
                addLine(hiddenPath, bottomWidthCorner, bottomFarCorner)
                addLine(hiddenPath, bottomDepthCorner, bottomFarCorner)
                addLine(hiddenPath, topFarCorner, bottomFarCorner)
                addLine(solidPath, origin, bottomOrigin)
                addLine(solidPath, bottomOrigin, bottomWidthCorner)
                addLine(solidPath, bottomOrigin, bottomDepthCorner)
            }
        } else {
            // When height does not exceed depthRise, the four bottom-face edges are always solid;
            // the hidden corner then becomes origin for a positive width or topFarCorner
            // otherwise.
            addLine(solidPath, bottomOrigin, bottomDepthCorner)
            addLine(solidPath, bottomDepthCorner, bottomFarCorner)
            addLine(solidPath, bottomWidthCorner, bottomFarCorner)
            addLine(solidPath, bottomOrigin, bottomWidthCorner)
            if (width > 0f) {
                addLine(solidPath, topFarCorner, bottomFarCorner)
                addLine(solidPath, topFarCorner, topDepthCorner)
                addLine(solidPath, topFarCorner, topWidthCorner)
                addLine(solidPath, topWidthCorner, bottomWidthCorner)
                addLine(solidPath, topDepthCorner, bottomDepthCorner)
                addLine(hiddenPath, origin, topDepthCorner)
                addLine(hiddenPath, origin, topWidthCorner)
                addLine(hiddenPath, origin, bottomOrigin)
            } else {
                addLine(solidPath, origin, topDepthCorner)
                addLine(solidPath, origin, topWidthCorner)
                addLine(solidPath, origin, bottomOrigin)
                addLine(solidPath, topWidthCorner, bottomWidthCorner)
                addLine(solidPath, topDepthCorner, bottomDepthCorner)
                addLine(hiddenPath, topFarCorner, bottomFarCorner)
                addLine(hiddenPath, topFarCorner, topWidthCorner)
                addLine(hiddenPath, topFarCorner, topDepthCorner)
            }
        }

        // ── Render paths ──
        drawScope.drawPath(
            path = solidPath,
            color = operation.color,
            style = Stroke(
                width = operation.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = pathEffect
            )
        )
        // Hidden edges have both alpha and width multiplied by hiddenStrokeWidthScale and are
        // always dashed. A fully opaque colour at width 4 with the default scale of 0.5 gives
        // alpha 0.5, a 2 px line and 8 px dashes.
        drawScope.drawPath(
            path = hiddenPath,
            color = operation.color.copy(alpha = hiddenStrokeWidthScale * operation.color.alpha),
            style = Stroke(
                width = hiddenStrokeWidthScale * operation.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = hiddenPathEffect(operation.strokeWidth)
            )
        )

        // The depth shown is the derived 1.5 times width: width 60 and height 100 read w:6.0
        // h:10.0 d:9.0.
        val infoText = String.format(
            "w:%.1f h:%.1f d:%.1f",
            width/10, height/10, depth/10
        )
        // Label near the middle of the width by height box, shifted 40 px left.
        drawInfo(infoText, origin.x + width / 2 - 40, origin.y + height / 2, operation.color)
    }


    /**
     * Base and top are ellipses half as tall as they are wide; the top centre lies height above
     * baseCenter, so a negative height puts it below. viewFromTop decides which ellipse is drawn
     * whole and which shows a dashed back half.
     */
    private fun drawCylinder(operation: DrawOperation.Cylinder) {
        // Radius 80 gives ellipses 160 wide and 80 tall.
        val ellipseVerticalRadius = operation.radius * 0.5f
        val topCenter = androidx.compose.ui.geometry.Offset(
            operation.baseCenter.x,
            operation.baseCenter.y - operation.height
        )
        // The visible-edge dash follows isDashed and filled, while hidden arcs always use the dash
        // from hiddenPathEffect.
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        val hiddenEffect = hiddenPathEffect(operation.strokeWidth)

        // Compose arc angles start at the positive x-axis and run clockwise on screen, so 0 to 180
        // degrees is the lower, front half. In this branch the base's front half is solid, the top
        // ellipse is drawn in full and the base's back half is dashed.
        if (operation.viewFromTop) {
            // Filled arcs use useCenter false, so they fill the region between the arc and its
            // chord rather than a pie slice.
            drawScope.drawArc(
                color = operation.color,
                startAngle = 0f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = androidx.compose.ui.geometry.Offset(
                    operation.baseCenter.x - operation.radius,
                    operation.baseCenter.y - ellipseVerticalRadius
                ),
                size = androidx.compose.ui.geometry.Size(
                    operation.radius * 2,
                    ellipseVerticalRadius * 2
                ),
                style = if (operation.filled) Fill else Stroke(
                    width = operation.strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = pathEffect
                )
            )
            // Left and right silhouette lines join the leftmost and rightmost points of the two
            // ellipses.
            drawScope.drawLine(
                color = operation.color,
                start = androidx.compose.ui.geometry.Offset(
                    operation.baseCenter.x - operation.radius,
                    operation.baseCenter.y
                ),
                end = androidx.compose.ui.geometry.Offset(
                    topCenter.x - operation.radius,
                    topCenter.y
                ),
                strokeWidth = operation.strokeWidth,
                cap = StrokeCap.Round,
                pathEffect = pathEffect
            )
            drawScope.drawLine(
                color = operation.color,
                start = androidx.compose.ui.geometry.Offset(
                    operation.baseCenter.x + operation.radius,
                    operation.baseCenter.y
                ),
                end = androidx.compose.ui.geometry.Offset(
                    topCenter.x + operation.radius,
                    topCenter.y
                ),
                strokeWidth = operation.strokeWidth,
                cap = StrokeCap.Round,
                pathEffect = pathEffect
            )
            drawScope.drawOval(
                color = operation.color,
                topLeft = androidx.compose.ui.geometry.Offset(
                    topCenter.x - operation.radius,
                    topCenter.y - ellipseVerticalRadius
                ),
                size = androidx.compose.ui.geometry.Size(
                    operation.radius * 2,
                    ellipseVerticalRadius * 2
                ),
                style = if (operation.filled) Fill else Stroke(
                    width = operation.strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = pathEffect
                )
            )
            // Back half of the base; it is dashed only when unfilled, and here it keeps the full
            // stroke width.
            drawScope.drawArc(
                color = operation.color,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = androidx.compose.ui.geometry.Offset(
                    operation.baseCenter.x - operation.radius,
                    operation.baseCenter.y - ellipseVerticalRadius
                ),
                size = androidx.compose.ui.geometry.Size(
                    operation.radius * 2,
                    ellipseVerticalRadius * 2
                ),
                style = if (operation.filled) Fill else Stroke(
                    width = operation.strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = hiddenEffect
                )
            )
        } else {
            // Otherwise the top ellipse is the partial one: its front half uses a fixed alpha of
            // 0.6 rather than one scaled from the colour's alpha, the base ellipse is drawn whole,
            // and the top's back half is thin and dashed.
            drawScope.drawArc(
                color = operation.color.copy(alpha = 0.6f),
                startAngle = 0f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = androidx.compose.ui.geometry.Offset(
                    topCenter.x - operation.radius,
                    topCenter.y - ellipseVerticalRadius
                ),
                size = androidx.compose.ui.geometry.Size(
                    operation.radius * 2,
                    ellipseVerticalRadius * 2
                ),
                style = if (operation.filled) Fill else Stroke(
                    width = operation.strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = pathEffect
                )
            )
            drawScope.drawLine(
                color = operation.color,
                start = androidx.compose.ui.geometry.Offset(
                    operation.baseCenter.x - operation.radius,
                    operation.baseCenter.y
                ),
                end = androidx.compose.ui.geometry.Offset(
                    topCenter.x - operation.radius,
                    topCenter.y
                ),
                strokeWidth = operation.strokeWidth,
                cap = StrokeCap.Round,
                pathEffect = pathEffect
            )
            drawScope.drawLine(
                color = operation.color,
                start = androidx.compose.ui.geometry.Offset(
                    operation.baseCenter.x + operation.radius,
                    operation.baseCenter.y
                ),
                end = androidx.compose.ui.geometry.Offset(
                    topCenter.x + operation.radius,
                    topCenter.y
                ),
                strokeWidth = operation.strokeWidth,
                cap = StrokeCap.Round,
                pathEffect = pathEffect
            )
            drawScope.drawOval(
                color = operation.color,
                topLeft = androidx.compose.ui.geometry.Offset(
                    operation.baseCenter.x - operation.radius,
                    operation.baseCenter.y - ellipseVerticalRadius
                ),
                size = androidx.compose.ui.geometry.Size(
                    operation.radius * 2,
                    ellipseVerticalRadius * 2
                ),
                style = if (operation.filled) Fill else Stroke(
                    width = operation.strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = pathEffect
                )
            )
            // Only this hidden arc narrows by hiddenStrokeWidthScale; the hidden arc in the
            // viewFromTop branch keeps the full width.
            drawScope.drawArc(
                color = operation.color,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = androidx.compose.ui.geometry.Offset(
                    topCenter.x - operation.radius,
                    topCenter.y - ellipseVerticalRadius
                ),
                size = androidx.compose.ui.geometry.Size(
                    operation.radius * 2,
                    ellipseVerticalRadius * 2
                ),
                style = if (operation.filled) {
                    Fill
                } else {
                    Stroke(
                        width = operation.strokeWidth * hiddenStrokeWidthScale,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = hiddenEffect
                    )
                }
            )
        }

        // Height is printed as an absolute value, so a cylinder drawn downward still reads
        // positive; the label sits at mid-height between the two ellipses.
        val infoText = String.format("r:%.1f h:%.1f", operation.radius/10, kotlin.math.abs(operation.height)/10)
        drawInfo(infoText, operation.baseCenter.x - 30, operation.baseCenter.y - operation.height / 2, operation.color)
    }

    /**
     * Outline circle plus an equator ellipse half as tall as wide: its front half is drawn like
     * the outline and its back half thin and dashed. The outline itself is never filled, since
     * filled is passed as null.
     */
    private fun drawSphere(operation: DrawOperation.Sphere) {
        val hiddenEffect = hiddenPathEffect(operation.strokeWidth)
        val pathEffect = pathEffect(operation.isDashed, null, operation.strokeWidth)
        drawScope.drawCircle(
            color = operation.color,
            radius = operation.radius,
            center = operation.center,
            style = Stroke(
                width = operation.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = pathEffect
            )
        )

        // addArc from 0 sweeping 180 degrees traces the lower half of the equator ellipse, the
        // side treated as facing the viewer.
        val frontPath = Path().apply {
            addArc(
                androidx.compose.ui.geometry.Rect(
                    left = operation.center.x - operation.radius,
                    top = operation.center.y - operation.radius * 0.5f,
                    right = operation.center.x + operation.radius,
                    bottom = operation.center.y + operation.radius * 0.5f
                ),
                startAngleDegrees = 0f,
                sweepAngleDegrees = 180f
            )
        }
        drawScope.drawPath(
            path = frontPath,
            color = operation.color,
            style = Stroke(
                width = operation.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = pathEffect
            )
        )

        val backPath = Path().apply {
            addArc(
                androidx.compose.ui.geometry.Rect(
                    left = operation.center.x - operation.radius,
                    top = operation.center.y - operation.radius * 0.5f,
                    right = operation.center.x + operation.radius,
                    bottom = operation.center.y + operation.radius * 0.5f
                ),
                startAngleDegrees = 180f,
                sweepAngleDegrees = 180f
            )
        }
        // Back half: when filled, the alpha is set to hiddenStrokeWidthScale outright; otherwise
        // the full colour is kept. The width is reduced by the same scale in both cases.
        drawScope.drawPath(
            path = backPath,
            color = if (operation.filled) operation.color.copy(alpha = hiddenStrokeWidthScale) else operation.color,
            style = Stroke(
                width = operation.strokeWidth * hiddenStrokeWidthScale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = hiddenEffect
            )
        )

        // Radius divided by 10, placed at the centre.
        val infoText = String.format("r:%.1f", operation.radius/10)
        drawInfo(infoText, operation.center.x - 20, operation.center.y, operation.color)
    }

    /**
     * Cone from base ellipse and apex; filled is not read, so it is always an outline.
     */
    private fun drawCone(operation: DrawOperation.Cone) {
        // Visible dashes here use a fixed 10 px on and 10 px off, not the width-based length that
        // pathEffect computes.
        val pathEffect = if (operation.isDashed) {
            androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
        } else null
        // Hidden dash for the back of the base, based on stroke width like the other solids.
        val hiddenEffect = hiddenPathEffect(operation.strokeWidth)

        // The apex lies height above baseCenter; a negative height places it below the base.
        val topCenter = androidx.compose.ui.geometry.Offset(
            operation.baseCenter.x,
            operation.baseCenter.y - operation.height
        )

        // Draw front part of base ellipse
        drawScope.drawArc(
            color = operation.color,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x - operation.radius,
                operation.baseCenter.y - operation.radius * 0.5f
            ),
            size = androidx.compose.ui.geometry.Size(operation.radius * 2, operation.radius * 2 * 0.5f),
            style = Stroke(width = operation.strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round, pathEffect = pathEffect)
        )
        // Lines from left and right of base to top center
        drawScope.drawLine(
            color = operation.color,
            start = androidx.compose.ui.geometry.Offset(operation.baseCenter.x - operation.radius, operation.baseCenter.y),
            end = topCenter,
            strokeWidth = operation.strokeWidth,
            cap = StrokeCap.Round,
            pathEffect = pathEffect
        )
        // The two slant edges run from the ends of the base's major axis to the apex.
        drawScope.drawLine(
            color = operation.color,
            start = androidx.compose.ui.geometry.Offset(operation.baseCenter.x + operation.radius, operation.baseCenter.y),
            end = topCenter,
            strokeWidth = operation.strokeWidth,
            cap = StrokeCap.Round,
            pathEffect = pathEffect
        )

        // Back part of base ellipse, thin and dashed when the apex is above the base
        drawScope.drawArc(
            color = operation.color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x - operation.radius,
                operation.baseCenter.y - operation.radius * 0.5f
            ),
            size = androidx.compose.ui.geometry.Size(operation.radius * 2, operation.radius * 2 * 0.5f),
            style = Stroke(
                width = operation.strokeWidth * (if (operation.height > 0f) 0.5f else 1f),
                pathEffect = if (operation.height > 0f) hiddenEffect else pathEffect
            )
        )

        // Radius and absolute height divided by 10, placed at mid-height.
        val infoText = String.format("r:%.1f h:%.1f", operation.radius/10, kotlin.math.abs(operation.height)/10)
        drawInfo(infoText, operation.baseCenter.x - 30, operation.baseCenter.y - operation.height / 2, operation.color)
    }

    /**
     * Base triangle in an oblique view: one front corner below baseCenter and two back corners
     * spread left and right, connected by three edges to an apex height above the centre.
     */
    private fun drawTriangularPyramid(operation: DrawOperation.TriangularPyramid) {
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        val hiddenEffect = hiddenPathEffect(operation.strokeWidth)

        val angle = kotlin.math.PI.toFloat() / 3f // 60 degrees
        // With baseRadius 40 and baseCenter (0,0), radius is 60; the front corner sits at (0, 20)
        // and the back corners at about (-52, -10) and (52, -10), 30 degrees above the horizontal
        // from the front corner.
        val radius = operation.baseRadius * 1.5f
        val baseCorners = listOf(
            androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x,
                operation.baseCenter.y + operation.baseRadius * 0.5f
            ),
            androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x - kotlin.math.cos(angle/2) * radius,
                operation.baseCenter.y + operation.baseRadius * 0.5f - kotlin.math.sin(angle/2) * radius
            ),
            androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x + kotlin.math.cos(angle/2) * radius,
                operation.baseCenter.y + operation.baseRadius * 0.5f - kotlin.math.sin(angle/2) * radius
            )
        )
        val apex = androidx.compose.ui.geometry.Offset(
            operation.baseCenter.x,
            operation.baseCenter.y - operation.height
        )

        // Draw lateral faces if filled
        if (operation.filled) {
            // Two faces sharing front corner 0 are filled first, then the back face; each is a
            // separate translucent fill, so areas where faces overlap on screen come out darker.
            for (i in 0..1) {
                val path = Path().apply {
                    moveTo(apex.x, apex.y)
                    lineTo(baseCorners[0].x, baseCorners[0].y)
                    lineTo(baseCorners[i+1].x, baseCorners[i+1].y)
                    close()
                }
                // Fill alpha is the colour's alpha times hiddenStrokeWidthScale: alpha 0.8 becomes
                // 0.4 with the default scale.
                drawScope.drawPath(path, operation.color.copy(alpha = operation.color.alpha * hiddenStrokeWidthScale), style = Fill)
            }
            // Back face
            val backPath = Path().apply {
                moveTo(apex.x, apex.y)
                lineTo(baseCorners[1].x, baseCorners[1].y)
                lineTo(baseCorners[2].x, baseCorners[2].y)
                close()
            }
            drawScope.drawPath(backPath, operation.color.copy(alpha = operation.color.alpha * hiddenStrokeWidthScale), style = Fill)
        }

        // Draw base triangle
        drawScope.drawLine(operation.color, baseCorners[0], baseCorners[1], operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)
        drawScope.drawLine(operation.color, baseCorners[0], baseCorners[2], operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)
        // Back base edge: faded, thinner and dashed when the apex is above the base (height
        // greater than 0), otherwise drawn like the front edges. Its alpha is set directly to the
        // scale rather than multiplied by the colour's alpha.
        drawScope.drawLine(
            operation.color.copy(alpha = if (operation.height > 0f) hiddenStrokeWidthScale else 1f),
            baseCorners[1],
            baseCorners[2],
            strokeWidth = operation.strokeWidth * (if (operation.height > 0f) hiddenStrokeWidthScale else 1f),
            cap = StrokeCap.Round,
            pathEffect = if (operation.height > 0f) hiddenEffect else pathEffect
        )

        // Draw edges to apex
        for (i in 0..2) {
            // All three apex edges use the normal visible style, including those from the back
            // corners.
            drawScope.drawLine(operation.color, baseCorners[i], apex, operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)
        }

        // Height is not made absolute here, so a pyramid drawn downward shows a negative h.
        val infoText = String.format("r:%.1f h:%.1f", operation.baseRadius/10, operation.height/10)
        drawInfo(infoText, operation.baseCenter.x - 30, operation.baseCenter.y - operation.height / 2, operation.color)
    }

    private fun drawQuadrangularPyramid(operation: DrawOperation.QuadrangularPyramid) {
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        val hiddenEffect = hiddenPathEffect(operation.strokeWidth)

        // With baseWidth 100 and baseHeight 50, halfWidth is 50 and skewOffset 15; relative to
        // baseCenter the corners are (-50,15), (50,15), (25,-15) and (-25,-15), in the order
        // front-left, front-right, back-right, back-left.
        val halfWidth = operation.baseWidth * 0.5f
        val skewOffset = operation.baseHeight * 0.3f // Simulate isometric skew
        val baseCorners = listOf(
            androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x - halfWidth,
                operation.baseCenter.y + skewOffset
            ),
            androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x + halfWidth,
                operation.baseCenter.y + skewOffset
            ),
            androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x + halfWidth * 0.5f,
                operation.baseCenter.y - skewOffset
            ),
            androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x - halfWidth * 0.5f,
                operation.baseCenter.y - skewOffset
            )
        )
        val apex = androidx.compose.ui.geometry.Offset(
            operation.baseCenter.x,
            operation.baseCenter.y - operation.height
        )

        // Draw lateral faces if filled
        if (operation.filled) {
            // The loop visits four indices but fills only i = 0 and 1, the faces over corners 0 to
            // 1 and 1 to 2; the face over corners 2 and 3 is filled after the loop, and the face
            // over corners 3 and 0 is not filled.
            for (i in 0..3) {
                val nextIndex = (i + 1) % 4
                if (i < 2) { // Front and right faces
                    val path = Path().apply {
                        moveTo(apex.x, apex.y)
                        lineTo(baseCorners[i].x, baseCorners[i].y)
                        lineTo(baseCorners[nextIndex].x, baseCorners[nextIndex].y)
                        close()
                    }
                    drawScope.drawPath(path, operation.color.copy(alpha = operation.color.alpha * hiddenStrokeWidthScale), style = Fill)
                }
            }
            // Back face
            val backPath = Path().apply {
                moveTo(apex.x, apex.y)
                lineTo(baseCorners[2].x, baseCorners[2].y)
                lineTo(baseCorners[3].x, baseCorners[3].y)
                close()
            }
            drawScope.drawPath(backPath, operation.color.copy(alpha = operation.color.alpha * hiddenStrokeWidthScale), style = Fill)
        }

        // Draw base quadrilateral
        drawScope.drawLine(operation.color, baseCorners[0], baseCorners[1], operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)
        drawScope.drawLine(operation.color, baseCorners[0], baseCorners[3], operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)
        drawScope.drawLine(operation.color, baseCorners[1], baseCorners[2], operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)
        // Back base edge: always thinner and at a fixed alpha of 0.6; it is dashed only for a
        // positive height.
        drawScope.drawLine(
            operation.color.copy(alpha = 0.6f),
            baseCorners[2],
            baseCorners[3],
            operation.strokeWidth * hiddenStrokeWidthScale,
            cap = StrokeCap.Round,
            pathEffect = if (operation.height > 0f) hiddenEffect else pathEffect
        )

        // Draw edges to apex
        for (i in 0..3) {
            // Edges from the back corners (i of 2 or more) to the apex are faded, thinner and
            // dashed; the front two use the visible style.
            drawScope.drawLine(
                operation.color.copy(alpha = if (i >= 2) hiddenStrokeWidthScale else 1f),
                baseCorners[i],
                apex,
                operation.strokeWidth * (if (i >= 2) hiddenStrokeWidthScale else 1f),
                cap = StrokeCap.Round,
                pathEffect = if (i >= 2) hiddenEffect else pathEffect
            )
        }

        // Base width, base depth and height divided by 10, e.g. w:10.0 d:5.0 h:12.0.
        val infoText = String.format("w:%.1f d:%.1f h:%.1f", operation.baseWidth/10, operation.baseHeight/10, operation.height/10)
        drawInfo(infoText, operation.baseCenter.x - 40, operation.baseCenter.y - operation.height / 2, operation.color)
    }

    /**
     * Base and top are axis-aligned rectangles on screen, both centred on the vertical line
     * through baseCenter, with the top height above; matching corners are joined by straight
     * edges.
     */
    private fun drawFrustumOfPyramid(operation: DrawOperation.FrustumOfPyramid) {
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        val hiddenEffect = hiddenPathEffect(operation.strokeWidth)

        val baseHalfWidth = operation.baseWidth / 2
        val baseHalfHeight = operation.baseHeight / 2
        val baseCorners = listOf(
            // Front-left
            androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x - baseHalfWidth,
                operation.baseCenter.y + baseHalfHeight
            ),
            // Front-right
            androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x + baseHalfWidth,
                operation.baseCenter.y + baseHalfHeight
            ),
            // Back-right
            androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x + baseHalfWidth,
                operation.baseCenter.y - baseHalfHeight
            ),
            // Back-left
            androidx.compose.ui.geometry.Offset(
                operation.baseCenter.x - baseHalfWidth,
                operation.baseCenter.y - baseHalfHeight
            )
        )

        // Centre of the top face; the top corners are laid out around it the same way the base
        // corners are around baseCenter.
        val apex = androidx.compose.ui.geometry.Offset(
            operation.baseCenter.x,
            operation.baseCenter.y - operation.height
        )

        val topHalfWidth = operation.topWidth / 2
        val topHalfHeight = operation.topHeight / 2
        val topCorners = listOf(
            // Front-left
            androidx.compose.ui.geometry.Offset(
                apex.x - topHalfWidth,
                apex.y + topHalfHeight
            ),
            // Front-right
            androidx.compose.ui.geometry.Offset(
                apex.x + topHalfWidth,
                apex.y + topHalfHeight
            ),
            // Back-right
            androidx.compose.ui.geometry.Offset(
                apex.x + topHalfWidth,
                apex.y - topHalfHeight
            ),
            // Back-left
            androidx.compose.ui.geometry.Offset(
                apex.x - topHalfWidth,
                apex.y - topHalfHeight
            )
        )

        // Draw lateral faces if filled
        if (operation.filled) {
            // Front face
            val path1 = Path().apply {
                moveTo(baseCorners[0].x, baseCorners[0].y)
                lineTo(baseCorners[1].x, baseCorners[1].y)
                lineTo(topCorners[1].x, topCorners[1].y)
                lineTo(topCorners[0].x, topCorners[0].y)
                close()
            }
            // All five faces share the same reduced alpha, so the colour builds up where faces
            // overlap on screen.
            drawScope.drawPath(path1, operation.color.copy(alpha = operation.color.alpha * hiddenStrokeWidthScale), style = Fill)

            // Right face
            val path2 = Path().apply {
                moveTo(baseCorners[1].x, baseCorners[1].y)
                lineTo(baseCorners[2].x, baseCorners[2].y)
                lineTo(topCorners[2].x, topCorners[2].y)
                lineTo(topCorners[1].x, topCorners[1].y)
                close()
            }
            drawScope.drawPath(path2, operation.color.copy(alpha = operation.color.alpha * hiddenStrokeWidthScale), style = Fill)

            // Left face
            val path3 = Path().apply {
                moveTo(baseCorners[0].x, baseCorners[0].y)
                lineTo(baseCorners[3].x, baseCorners[3].y)
                lineTo(topCorners[3].x, topCorners[3].y)
                lineTo(topCorners[0].x, topCorners[0].y)
                close()
            }
            drawScope.drawPath(path3, operation.color.copy(alpha = operation.color.alpha * hiddenStrokeWidthScale), style = Fill)

            // Back face
            val path4 = Path().apply {
                moveTo(baseCorners[2].x, baseCorners[2].y)
                lineTo(baseCorners[3].x, baseCorners[3].y)
                lineTo(topCorners[3].x, topCorners[3].y)
                lineTo(topCorners[2].x, topCorners[2].y)
                close()
            }
            drawScope.drawPath(path4, operation.color.copy(alpha = operation.color.alpha * hiddenStrokeWidthScale), style = Fill)

            // Top face
            val topPath = Path().apply {
                moveTo(topCorners[0].x, topCorners[0].y)
                for (i in 1..3) {
                    lineTo(topCorners[i].x, topCorners[i].y)
                }
                close()
            }
            drawScope.drawPath(topPath, operation.color.copy(alpha = operation.color.alpha * hiddenStrokeWidthScale), style = Fill)
        }

        // Draw base
        drawScope.drawLine(operation.color, baseCorners[0], baseCorners[1], operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)
        drawScope.drawLine(operation.color, baseCorners[0], baseCorners[3], operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)
        drawScope.drawLine(operation.color, baseCorners[1], baseCorners[2], operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)
        // Back base edge: faded, thinner and dashed only when the top is above the base.
        drawScope.drawLine(
            operation.color.copy(alpha = if (operation.height > 0f) hiddenStrokeWidthScale else 1f),
            baseCorners[2],
            baseCorners[3],
            operation.strokeWidth * (if (operation.height > 0f) hiddenStrokeWidthScale else 1f),
            cap = StrokeCap.Round,
            pathEffect = if (operation.height > 0f) hiddenEffect else pathEffect
        )

        // Draw top
        for (i in 0..3) {
            // Top outline: all four edges use the visible style, and (i + 1) % 4 wraps corner 3
            // back to corner 0.
            drawScope.drawLine(operation.color, topCorners[i], topCorners[(i + 1) % 4], operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)
        }

        // Draw connecting edges
        for (i in 0..3) {
            // Base corner i joins top corner i, which works because both lists use the same
            // front-left, front-right, back-right, back-left order.
            drawScope.drawLine(operation.color, baseCorners[i], topCorners[i], operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)
        }

        // Only widths and height are reported; baseHeight and topHeight do not appear in the
        // label.
        val infoText = String.format("b:%.1f t:%.1f h:%.1f", operation.baseWidth/10, operation.topWidth/10, operation.height/10)
        drawInfo(infoText, operation.baseCenter.x - 40, operation.baseCenter.y - operation.height / 2, operation.color)
    }

    /**
     * Conical frustum: two half-height ellipses, base and top, joined by straight silhouette lines
     * at their left and right extremes.
     */
    private fun drawFrustumOfCone(operation: DrawOperation.FrustumOfCone) {
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        val hiddenEffect = hiddenPathEffect(operation.strokeWidth)
        // Both stroke styles are built once and shared by the arcs below; visibleStroke keeps the
        // Compose defaults of butt caps and miter joins, while the hidden one is rounded.
        val hiddenStroke = Stroke(
            width = operation.strokeWidth * hiddenStrokeWidthScale,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
            pathEffect = hiddenEffect
        )
        val visibleStroke = Stroke(
            width = operation.strokeWidth,
            pathEffect = pathEffect
        )

        val baseTopLeft = androidx.compose.ui.geometry.Offset(
            operation.baseCenter.x - operation.baseRadius,
            operation.baseCenter.y - operation.baseRadius * 0.5f
        )
        val baseSize = androidx.compose.ui.geometry.Size(
            operation.baseRadius * 2,
            operation.baseRadius * 2 * 0.5f
        )
        val topCenter = androidx.compose.ui.geometry.Offset(
            operation.baseCenter.x,
            operation.baseCenter.y - operation.height
        )
        val topTopLeft = androidx.compose.ui.geometry.Offset(
            topCenter.x - operation.topRadius,
            topCenter.y - operation.topRadius * 0.5f
        )
        val topSize = androidx.compose.ui.geometry.Size(
            operation.topRadius * 2,
            operation.topRadius * 2 * 0.5f
        )

        // Base ellipse: back half hidden when the top is above the base
        drawScope.drawArc(
            color = operation.color,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = baseTopLeft,
            size = baseSize,
            style = visibleStroke
        )
        // The base's back half uses a fixed alpha of 0.6 in both styles; it is dashed when the top
        // is above the base.
        drawScope.drawArc(
            color = operation.color.copy(alpha = 0.6f),
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = baseTopLeft,
            size = baseSize,
            style = if (operation.height > 0f) hiddenStroke else visibleStroke
        )

        // Top ellipse: back half hidden when the top is below the base
        drawScope.drawArc(
            color = operation.color,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = topTopLeft,
            size = topSize,
            style = visibleStroke
        )
        // Top back half: visible when the top is above the base and hidden for a height of 0 or
        // less. With height 50, the base's back half is dashed and the top's back half is solid.
        drawScope.drawArc(
            color = operation.color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = topTopLeft,
            size = topSize,
            style = if (operation.height > 0f) visibleStroke else hiddenStroke
        )

        // Silhouette lines
        val baseLeftSilhouetteStart = androidx.compose.ui.geometry.Offset(
            operation.baseCenter.x - operation.baseRadius,
            operation.baseCenter.y
        )
        // Silhouettes join the horizontal extremes of the two ellipses: baseRadius 60, topRadius
        // 30 and height 100 at baseCenter (0,0) give a left line from (-60,0) to (-30,-100).
        val baseLeftSilhouetteEnd = androidx.compose.ui.geometry.Offset(
            topCenter.x - operation.topRadius,
            topCenter.y
        )
        val baseRightSilhouetteStart = androidx.compose.ui.geometry.Offset(
            operation.baseCenter.x + operation.baseRadius,
            operation.baseCenter.y
        )
        val baseRightSilhouetteEnd = androidx.compose.ui.geometry.Offset(
            topCenter.x + operation.topRadius,
            topCenter.y
        )

        drawScope.drawLine(operation.color, baseLeftSilhouetteStart, baseLeftSilhouetteEnd, operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)
        drawScope.drawLine(operation.color, baseRightSilhouetteStart, baseRightSilhouetteEnd, operation.strokeWidth, cap = StrokeCap.Round, pathEffect = pathEffect)

        // Upper-case R is the base radius and lower-case r the top radius, both divided by 10,
        // followed by the height.
        val infoText = String.format("R:%.1f r:%.1f h:%.1f", operation.baseRadius/10, operation.topRadius/10, operation.height/10)
        drawInfo(infoText, operation.baseCenter.x - 40, operation.baseCenter.y - operation.height / 2, operation.color)
    }

    /**
     * Circular sector centred at center, with angles in degrees measured clockwise from the
     * positive x-axis, as Compose uses them.
     */
    private fun drawSector(operation: DrawOperation.Sector) {
        val pathEffect = pathEffect(operation.isDashed, operation.filled, operation.strokeWidth)
        val hiddenEffect = hiddenPathEffect(operation.strokeWidth)

        val circleRect = androidx.compose.ui.geometry.Rect(
            left = operation.center.x - operation.radius,
            top = operation.center.y - operation.radius,
            right = operation.center.x + operation.radius,
            bottom = operation.center.y + operation.radius
        )

        // A dot with diameter equal to the stroke width marks the centre; it is drawn first, so
        // the sector is painted over it.
        drawScope.drawCircle(
            color = operation.color,
            radius = operation.strokeWidth * 0.5f,
            center = operation.center,
            style = Fill
        )

        if (operation.filled) {
            val path = Path().apply {
                moveTo(operation.center.x, operation.center.y)
                // Math.toRadians is needed for cos and sin, while arcTo takes degrees. With centre
                // (100,100), radius 50 and start angle 0, the line goes to (150,100) and the arc
                // sweeps clockwise from there.
                val startRad = Math.toRadians(operation.startAngle.toDouble())
                lineTo(
                    operation.center.x + operation.radius * cos(startRad).toFloat(),
                    operation.center.y + operation.radius * sin(startRad).toFloat()
                )
                // forceMoveTo false makes the arc continue from the current point, which is
                // already the arc's start; close() then returns to the centre to finish the wedge.
                arcTo(circleRect, operation.startAngle, operation.sweepAngle, false)
                close()
            }
            drawScope.drawPath(path, operation.color, style = Fill)
        } else {
            // Outline case: only the arc follows the dash setting, and the two radii are drawn
            // below in the hidden style.
            drawScope.drawArc(
                color = operation.color,
                startAngle = operation.startAngle,
                sweepAngle = operation.sweepAngle,
                useCenter = false,
                topLeft = androidx.compose.ui.geometry.Offset(
                    operation.center.x - operation.radius,
                    operation.center.y - operation.radius
                ),
                size = androidx.compose.ui.geometry.Size(operation.radius * 2, operation.radius * 2),
                style = Stroke(width = operation.strokeWidth, pathEffect = pathEffect)
            )
            // The start and end points repeat the trigonometry of the filled branch so the radii
            // can be drawn to the arc ends.
            val startRad = Math.toRadians(operation.startAngle.toDouble())
            val startPoint = androidx.compose.ui.geometry.Offset(
                operation.center.x + operation.radius * cos(startRad).toFloat(),
                operation.center.y + operation.radius * sin(startRad).toFloat()
            )
            // End direction at startAngle plus sweepAngle: with start 0, sweep 90, radius 50 and
            // centre (100,100), the end lands at about (100,150), straight below the centre.
            val endRad = Math.toRadians((operation.startAngle + operation.sweepAngle).toDouble())
            val endPoint = androidx.compose.ui.geometry.Offset(
                operation.center.x + operation.radius * cos(endRad).toFloat(),
                operation.center.y + operation.radius * sin(endRad).toFloat()
            )
            // Radii are drawn only when the two arc ends differ in x or y. A sweep whose ends
            // coincide exactly gets no radii. Their alpha is set outright to
            // hiddenStrokeWidthScale rather than scaled from the colour's alpha.
            if (startPoint.x != endPoint.x || startPoint.y != endPoint.y) {
                drawScope.drawLine(
                    color = operation.color.copy(alpha = hiddenStrokeWidthScale),
                    start = operation.center,
                    end = startPoint,
                    strokeWidth = operation.strokeWidth * hiddenStrokeWidthScale,
                    cap = StrokeCap.Round,
                    pathEffect = hiddenEffect
                )
                drawScope.drawLine(
                    color = operation.color.copy(alpha = hiddenStrokeWidthScale),
                    start = operation.center,
                    end = endPoint,
                    strokeWidth = operation.strokeWidth * hiddenStrokeWidthScale,
                    cap = StrokeCap.Round,
                    pathEffect = hiddenEffect
                )
            }
        }

        // The sweep is printed raw in degrees, not divided by 10: radius 50 with sweep 90 reads
        // r:5.0 α:90.0°.
        val infoText = String.format("r:%.1f α:%.1f°", operation.radius/10, operation.sweepAngle)
        drawInfo(infoText, operation.center.x - 40, operation.center.y - 20, operation.color)
    }

    /**
     * Bernstein form (1-t)² P0 + 2(1-t)t P1 + t² P2. At t = 0.5 with P0 (0,0), P1 (50,100) and P2
     * (100,0): 0.25·P0 + 0.5·P1 + 0.25·P2 = (50, 50).
     */
    private fun quadraticBezierPoint(start: Offset, control: Offset, end: Offset, t: Float): Offset {
        val tSquare = t * t
        val mtSquare = (1 - t) * (1 - t)
        return Offset(
            x = mtSquare * start.x + 2 * (1 - t) * t * control.x + tSquare * end.x,
            y = mtSquare * start.y + 2 * (1 - t) * t * control.y + tSquare * end.y
        )
    }

    /**
     * Two solid barbs, each 4 times the stroke width, built from the unit direction rotated by
     * plus and minus 30 degrees and subtracted from end. dir has to be a unit vector, or the barb
     * length scales with it. For dir (0,-1), pointing up, with stroke 2: arrowLength is 8 and the
     * barbs end at end + (-4, 6.93) and end + (4, 6.93).
     */
    private fun drawArrowHead(end: Offset, dirX: Float, dirY: Float, color: Color, strokeWidth: Float) {
        val arrowLength = 4 * strokeWidth
        val angle = (PI / 6).toFloat()
        val arrowX1 = end.x - (cos(angle) * dirX - sin(angle) * dirY) * arrowLength
        val arrowY1 = end.y - (cos(angle) * dirY + sin(angle) * dirX) * arrowLength
        val arrowX2 = end.x - (cos(angle) * dirX + sin(angle) * dirY) * arrowLength
        val arrowY2 = end.y - arrowLength * (dirY * cos(angle) - sin(angle) * dirX)

        drawScope.drawLine(color, end, Offset(arrowX1, arrowY1), strokeWidth, cap = StrokeCap.Round)
        drawScope.drawLine(color, end, Offset(arrowX2, arrowY2), strokeWidth, cap = StrokeCap.Round)
    }

    /**
     * Axes pass through the centre of the box from topLeft to bottomRight, with unitSize pixels
     * per unit. Grid lines, ticks and labels are all placed from the same integer range on each
     * axis.
     */
    private fun drawCartesianCoordinateSystem(operation: DrawOperation.CartesianCoordinateSystem) {
        val pathEffect = pathEffect(operation.isDashed, null, operation.strokeWidth)
        val width = operation.bottomRight.x - operation.topLeft.x
        val height = operation.bottomRight.y - operation.topLeft.y
        val originX = operation.topLeft.x + width / 2
        val originY = operation.topLeft.y + height / 2
        val unitPixels = operation.unitSize

        // The range is the whole number of units across the box, halved and truncated toward zero.
        // Width 430 with unitSize 50 gives 8.6, then 8, so x ticks run from -4 to 4; a count of 7
        // units gives -3 to 3.
        val minX = -((width / unitPixels).toInt() / 2)
        val maxX = (width / unitPixels).toInt() / 2
        val minY = -((height / unitPixels).toInt() / 2)
        val maxY = (height / unitPixels).toInt() / 2

        // Draw grid
        if (operation.gridEnabled) {
            // Grid lines at every unit step, faint at alpha 0.3 and half width, dashed only when
            // the operation is.
            for (i in minX..maxX) {
                val x = (i * unitPixels) + originX
                drawScope.drawLine(
                    color = operation.color.copy(alpha = 0.3f),
                    start = Offset(x, operation.topLeft.y),
                    end = Offset(x, operation.bottomRight.y),
                    strokeWidth = operation.strokeWidth * 0.5f,
                    pathEffect = pathEffect
                )
            }
            for (i in minY..maxY) {
                val y = (i * unitPixels) + originY
                drawScope.drawLine(
                    color = operation.color.copy(alpha = 0.3f),
                    start = Offset(operation.topLeft.x, y),
                    end = Offset(operation.bottomRight.x, y),
                    strokeWidth = operation.strokeWidth * 0.5f,
                    pathEffect = pathEffect
                )
            }
        }

        // Draw axes through the center of the bounds
        drawScope.drawLine(
            color = operation.color,
            start = Offset(operation.topLeft.x, originY),
            end = Offset(operation.bottomRight.x, originY),
            strokeWidth = operation.strokeWidth,
            pathEffect = pathEffect
        )
        // The vertical axis runs through originX across the full height of the box.
        drawScope.drawLine(
            color = operation.color,
            start = Offset(originX, operation.topLeft.y),
            end = Offset(originX, operation.bottomRight.y),
            strokeWidth = operation.strokeWidth,
            pathEffect = pathEffect
        )

        // Draw arrows
        drawArrowHead(
            end = Offset(operation.bottomRight.x, originY),
            dirX = 1f, dirY = 0f, color = operation.color, strokeWidth = operation.strokeWidth
        )
        // The y head points up, dirY -1, because screen y grows downward.
        drawArrowHead(
            end = Offset(originX, operation.topLeft.y),
            dirX = 0f, dirY = -1f, color = operation.color, strokeWidth = operation.strokeWidth
        )

        // Draw axis labels + origin labels
        if (operation.axisLabelsEnabled) {
            // Each tick is as long as labelOffset, twice the stroke width, centred on the axis;
            // labels sit twice that distance below the x axis or left of the y axis.
            val labelOffset = 2 * operation.strokeWidth

            // X axis ticks & labels
            for (i in minX..maxX) {
                // Zero is skipped on both axes; the origin gets the single O label instead.
                if (i == 0) continue
                val x = (i * unitPixels) + originX
                drawScope.drawLine(
                    color = operation.color,
                    start = Offset(x, originY - labelOffset / 2),
                    end = Offset(x, originY + labelOffset / 2),
                    strokeWidth = operation.strokeWidth
                )
                drawInfo(
                    i.toString(),
                    x - 10,
                    originY + labelOffset * 2,
                    operation.color
                )
            }

            // Y axis ticks & labels
            for (i in minY..maxY) {
                if (i == 0) continue
                val y = originY + (i * unitPixels)
                drawScope.drawLine(
                    color = operation.color,
                    start = Offset(originX - labelOffset / 2, y),
                    end = Offset(originX + labelOffset / 2, y),
                    strokeWidth = operation.strokeWidth
                )
                // Labels are negated: a tick at i = 2 is two units below the origin on screen, so
                // it reads -2, which gives the usual upward-positive y axis.
                drawInfo(
                    (-i).toString(),
                    originX - labelOffset * 2,
                    y,
                    operation.color
                )
            }

            // Origin and axis name labels
            drawInfo("O", originX - 20, originY + 20, operation.color)
            // Axis names sit near the arrow ends, X below the right end and Y beside the top end.
            drawInfo("X", operation.bottomRight.x - 20, originY + 30, operation.color)
            drawInfo("Y", originX + 20, operation.topLeft.y + 20, operation.color)
        }
    }


    /**
     * Always dashed through hiddenPathEffect, ignoring isDashed, at full colour and full width; no
     * label is drawn.
     */
    private fun drawContentCutPath(operation: DrawOperation.ContentCutPath) {
        val hiddenEffect = hiddenPathEffect(operation.strokeWidth)
        drawScope.drawPath(
            path = operation.path,
            color = operation.color,
            style = Stroke(
                width = operation.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = hiddenEffect
            )
        )
    }

    /**
     * Samples about 49 points evenly along the first contour, then adds the exact end point. The
     * step is length / 48 but at least 1 px, so short paths get about one point per pixel. For
     * length 96 the step is 2 and distances 0, 2 up to 96 give 49 points, after which the end
     * point is added again, so it may appear twice.
     */
    private fun getPointsFromPath(path: Path): List<Offset> {
        val androidPath = path.asAndroidPath()
        val pathMeasure = PathMeasure(androidPath, false)
        val length = pathMeasure.length
        // A path with no length yields an empty list.
        if (length <= 0) return emptyList()

        val points = mutableListOf<Offset>()
        val step = max(1f, length / 48f)
        var distance = 0f
        val coordinates = FloatArray(2)
        while (distance <= length) {
            // A null tangent array asks getPosTan for the position only.
            if (pathMeasure.getPosTan(distance, coordinates, null)) {
                points.add(Offset(coordinates[0], coordinates[1]))
            }
            distance += step
        }
        if (pathMeasure.getPosTan(length, coordinates, null)) {
            points.add(Offset(coordinates[0], coordinates[1]))
        }
        return points
    }

    /**
     * Draws a label directly on the native canvas: a translucent box sized from the measured text,
     * then the text over it. (x, y) is the left end of the text baseline. The defaults give black
     * 15 px text on 70 percent white, while the shape renderers in this adapter pass the shape's
     * colour as textColor.
     */
    fun drawInfo(
        message: String,
        x: Float,
        y: Float,
        textColor: Color = Color.Black,
        textSize: Float = 15f,
        backgroundColor: Color = Color.White.copy(alpha = 0.7f),
        padding: Float = 3f
    ) {
        // Configure text paint
        infoTextPaint.color = textColor.toArgb()
        // textSize on an android Paint is in pixels, so labels do not scale with screen density.
        infoTextPaint.textSize = textSize

        // Calculate text bounds
        infoTextPaint.getTextBounds(message, 0, message.length, infoTextBounds)

        // Configure background rectangle
        infoBackgroundRect.set(
            x - padding,
            y - infoTextBounds.height() - padding,
            x + infoTextBounds.width() + padding,
            y + padding
        )

        // Configure background paint
        infoBackgroundPaint.color = backgroundColor.toArgb()

        // Draw background and text
        val canvas = drawScope.drawContext.canvas.nativeCanvas
        // The background is drawn first so the text lands on top. Bounds of 40 by 11 at (100, 50)
        // with padding 3 give a box from (97, 36) to (143, 53), reaching the padding below the
        // baseline.
        canvas.drawRect(infoBackgroundRect, infoBackgroundPaint)
        canvas.drawText(message, x, y, infoTextPaint)
    }
    
}
