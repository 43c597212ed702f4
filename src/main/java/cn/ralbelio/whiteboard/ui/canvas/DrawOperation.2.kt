package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.toArgb

sealed class DrawOperation {
    abstract fun drawOnAndroidCanvas(canvas: Canvas)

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
                // A filled circle is also stroked, so it extends half the stroke width beyond the
                // radius.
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
            applyDashEffect(paint, isDashed, paint.strokeWidth)

            // The hidden paint copies the visible one and then replaces only its stroke width and
            // path effect.
            val hiddenPaint = Paint(paint).apply {
                strokeWidth = this@Cone.strokeWidth * hiddenStrokeWidthScale
                pathEffect = hiddenPathEffect(strokeWidth)
            }

            // The base is drawn as an ellipse half as tall as it is wide, e.g. radius 100 gives a
            // 200 by 100 box.
            val elliptical = RectF(
                baseCenter.x - radius, baseCenter.y - radius / 2f,
                baseCenter.x + radius, baseCenter.y + radius / 2f
            )

            // Screen y grows downward, so a positive height puts the apex above the base.
            val apex = Offset(baseCenter.x, baseCenter.y - height)

            // 绘制椭圆前半部分（可见）
            canvas.drawArc(elliptical, 0f, 180f, false, paint)

            // 绘制两条边线（可见）
            val leftBase = baseCenter.x - radius
            val rightBase = baseCenter.x + radius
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
}
