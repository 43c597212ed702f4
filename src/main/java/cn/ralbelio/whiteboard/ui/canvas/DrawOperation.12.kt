package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

// This file shows part of the abstract class DrawOperation: the nested TriangularPyramid
// operation, which stores its geometry and style and draws itself onto an Android canvas.
// Members used here but declared in other parts of the class:
//   protected fun applyDashEffect(paint: Paint, isDashed: Boolean, strokeWidth: Float)
//   fun hiddenPathEffect(strokeWidth: Float): PathEffect
//   val hiddenStrokeWidthScale: Float
sealed class DrawOperation {

    /**
     * Pyramid drawn in a fixed oblique view: baseRadius sets the base size and height lifts the
     * apex above baseCenter.
     */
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
         * Edges are drawn first and fills after, so any translucent fill is painted over the
         * strokes.
         */
        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                this.color = this@TriangularPyramid.color.toArgb()
                this.strokeWidth = this@TriangularPyramid.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                isAntiAlias = true
            }
            // The dash is applied before hiddenPaint copies paint, but hiddenPaint then replaces
            // the path effect with its own.
            applyDashEffect(paint, isDashed, paint.strokeWidth)

            // 隐藏线画笔（被遮挡的后侧棱虚线）
            val hiddenPaint = Paint(paint).apply {
                strokeWidth = this@TriangularPyramid.strokeWidth * hiddenStrokeWidthScale
                // Here strokeWidth is the paint's own, already scaled, width rather than the
                // pyramid's property.
                pathEffect = hiddenPathEffect(strokeWidth)
                alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
            }

            // 底部三角形的三个顶点坐标
            // 从 vertex1 出发的两条边长为 baseRadius * 1.5
            val triangleHeight = baseRadius * 1.5f
            // With baseRadius 100: vertex1 is 50 below baseCenter; vertex2 and vertex3 lie 129.9
            // to either side and 25 above it. Edges from vertex1 are 150 long and the back edge is
            // about 259.8.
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
                canvas.drawLine(point.x, point.y, apex.x, apex.y, paint)
            }

            // 填充三棱锥侧面
            if (filled) {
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
                // Each face is filled separately, so where translucent faces overlap the colour
                // compounds.
                fillPaint.alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
                canvas.drawPath(basePath, fillPaint)
            }
        }
    }

}
