package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.graphics.Path as AndroidPath
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

sealed class DrawOperation {

    data class Rectangle(
        val topLeft: Offset,
        val size: Size,
        val color: Color,
        val strokeWidth: Float,
        val filled: Boolean = false, // 是否填充
        var isDashed: Boolean // 是否为虚线
    ) : DrawOperation() {
        override fun drawOnAndroidCanvas(canvas: AndroidCanvas) {
            val androidPaint = Paint().apply {
                this.color = this@Rectangle.color.toArgb()
                this.strokeWidth = this@Rectangle.strokeWidth
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                // With FILL_AND_STROKE, half the stroke width extends beyond the given bounds.
                style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                isAntiAlias = true
                // Dashes apply only to outlines; a filled rectangle keeps a solid edge.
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

        override fun drawOnAndroidCanvas(canvas: AndroidCanvas) {
            val dx = end.x - start.x
            val dy = end.y - start.y
            val radius = kotlin.math.sqrt(dx * dx + dy * dy) // 外接圆半径
            // In radians. The first vertex lies exactly on end, so dragging end rotates the
            // polygon. If end equals start, the radius is 0 and every vertex collapses onto the
            // centre.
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
            // numberOfSides must be at least 1 for anything to be drawn; at 0 or below the loop
            // never runs and the path stays empty. Six sides give an increment of π/3, one vertex
            // every 60°.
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
            // The copy keeps colour, caps and joins from paint. Only width, path effect and alpha
            // differ, and alpha is truncated to an integer.
            val hiddenLinePaint = Paint(paint).apply {
                this.strokeWidth = this@QuadrangularPyramid.strokeWidth * hiddenStrokeWidthScale
                pathEffect = hiddenPathEffect(this.strokeWidth)
                alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
            }

            // 2D投影的等轴测视图（透视偏移调整）
            val perspectiveOffsetX = baseWidth * 0.5f / 2
            // With baseHeight 100, the front corners sit 30 below baseCenter and the back corners
            // 30 above it.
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
            // The back edge is drawn as hidden only when the apex rises above the base. With
            // height 0 or less it is drawn solid.
            if (height > 0f) {
                canvas.drawLine(baseCorners[2]!!.x, baseCorners[2]!!.y, baseCorners[3]!!.x, baseCorners[3]!!.y, hiddenLinePaint) // 后底边
            } else {
                canvas.drawLine(baseCorners[2]!!.x, baseCorners[2]!!.y, baseCorners[3]!!.x, baseCorners[3]!!.y, paint) // 后底边
            }


            // 绘制底部各顶点到锥顶的侧棱
            for (i in 0..3) {
                // Corners 0 and 1 are in front, so their edges are solid; edges from the back
                // corners use the hidden style.
                val startPointLine = if (i < 2) paint else hiddenLinePaint
                canvas.drawLine(baseCorners[i]!!.x, baseCorners[i]!!.y, topApex.x, topApex.y, startPointLine)
            }

            // The fill is painted after the outlines, so it lies on top of them.
            if (filled) {
                val fillPaint = Paint(paint).apply {
                    style = Paint.Style.FILL
                }
                // Front-facing faces
                for (i in 0..2) {
                    // j wraps around: i=0 gives face 0–1 (front) and i=1 gives face 1–2 (right).
                    // i=2 is skipped here and drawn below as the back face 2–3. Face 3–0 is never
                    // filled.
                    val j = (i + 1) % 4
                    if (i < 2) {
                        canvas.drawPath(AndroidPath().apply {
                            moveTo(topApex.x, topApex.y)
                            lineTo(baseCorners[i]!!.x, baseCorners[i]!!.y)
                            lineTo(baseCorners[j]!!.x, baseCorners[j]!!.y)
                            close()
                        }, fillPaint.apply {
                            // apply changes the shared fillPaint, but alpha is recomputed from
                            // paint.alpha each time, so repeated calls do not compound.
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
}
