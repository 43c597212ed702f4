package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.graphics.Path as AndroidPath
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

sealed class DrawOperation {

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

            fun drawLine(
                path: AndroidPath,
                start: Offset,
                end: Offset,
            ) {
                // Each edge starts its own subpath, so segments are not joined and the round join
                // only shapes the caps.
                path.moveTo(start.x, start.y)
                path.lineTo(end.x, end.y)
            }

            val hiddenPaint = Paint(paint).apply {
                // The same scale factor shrinks both stroke width and alpha. The dash pattern is
                // then built from the already scaled width.
                strokeWidth = this@Cuboid.strokeWidth * hiddenStrokeWidthScale
                alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                pathEffect = hiddenPathEffect(strokeWidth)
            }

            // All offsets derive from width alone. For width 40 and height 100, depthShift is 60,
            // frontInset is 20 and backHeightShift is 80.
            val depthShift = width * 3f / 2f
            val frontInset = depthShift / 3f
            val backHeightShift = height - frontInset

            val flTop = origin
            val flBottom = Offset(origin.x, origin.y + backHeightShift)
            // The front right edge sits at origin.x minus half the width, left of origin when
            // width is positive.
            val frontTopRight = Offset(origin.x + width - depthShift, origin.y + frontInset)
            val frontBottomRight = Offset(origin.x + width - depthShift, origin.y + height)
            val selectedRight = Offset(origin.x + width, origin.y + frontInset)
            val backBottomRight = Offset(origin.x + width, origin.y + height)

            val backRearInset = Offset(origin.x + depthShift, origin.y)
            val backBottomLeft = Offset(origin.x + depthShift, origin.y + backHeightShift)

            val solid = AndroidPath()
            val hidden = AndroidPath()

            // This splits on whether the back bottom edge still lies below origin (backHeightShift
            // > 0). When it doesn't, the top and bottom roles swap.
            if (height > frontInset) {
                // A width of zero or below takes the else branch, where the remaining edge group
                // is the hidden one.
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
            canvas.drawPath(hidden, hiddenPaint)
        }
    }

    data class CurvedArrow(
        val controlPoints: List<Offset>,
        val color: Color,
        val strokeWidth: Float,
        val isDashed: Boolean,
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: AndroidCanvas) {
            // Fewer than two points draw nothing.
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
            val controlPoint = determineControlPoint(controlPoints)

            val curve = AndroidPath().apply {
                moveTo(start.x, start.y)
                quadTo(controlPoint.x, controlPoint.y, end.x, end.y)
            }
            canvas.drawPath(curve, paint)

            val tangentX = end.x - controlPoint.x
            val tangentY = end.y - controlPoint.y
            val tangentLength = sqrt(tangentX * tangentX + tangentY * tangentY)
            // Written as a negated greater-than so that both a zero length (control point on the
            // end point) and NaN skip the arrow head instead of dividing by them.
            if (!(tangentLength > 0f)) return

            // Arrow sizes scale with stroke width. At strokeWidth 2 the head is 8, the tip sits 14
            // past the end and the half width is 5.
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
            val perpendicularX = -tangentY
            val perpendicularY = tangentX
            val perpendicularLength = sqrt(perpendicularX * perpendicularX + perpendicularY * perpendicularY)
            // The perpendicular is as long as the tangent, which the check above already required
            // to be non-zero.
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
                moveTo(end.x, end.y)
                lineTo(left.x, left.y)
                lineTo(arrowTip.x, arrowTip.y)
                lineTo(right.x, right.y)
                lineTo(end.x, end.y)
            }
            // Clearing the path effect keeps the head undashed even when the curve is dashed. The
            // style stays STROKE, so the head is outlined, not filled.
            val solidPaint = Paint(paint).apply {
                pathEffect = null
            }
            canvas.drawPath(solidArrow, solidPaint)
        }

        private fun determineControlPoint(points: List<Offset>): Offset {
            val start = points.first()
            val end = points.last()
            // Exactly three points use the middle one as the quadratic control point directly.
            return if (points.size == 3) {
                points[1]
            } else {
                // With two points, or more than three, the middle points are ignored and the
                // control point is lifted above the higher end (smaller y) by 22% of the
                // horizontal span plus 40. For (0,100) to (200,100) that gives (100, 16).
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
}
