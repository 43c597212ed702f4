package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

sealed class DrawOperation {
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

        override fun drawOnAndroidCanvas(canvas: Canvas) {
            // Non-finite coordinates are skipped so that translate never receives NaN or infinity.
            // rotatedBounds does not perform this check.
            if (position.x.isInfinite() || position.x.isNaN()) return
            if (position.y.isInfinite() || position.y.isNaN()) return
            val layout = createLayout()
            canvas.save()
            canvas.translate(position.x, position.y)
            // The pivot is the layout centre in translated coordinates. This is the same point
            // that rotatedBounds rotates about (position plus half the size).
            canvas.rotate(rotation, layout.width / 2f, layout.height / 2f)
            layout.draw(canvas)
            canvas.restore()
        }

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
            // mapRect turns the rect into the axis-aligned box around the rotated corners. At 45°
            // this box is wider than the text itself.
            matrix.mapRect(bounds)
            // 按字号（至少 2）向外扩展作为内边距，避免文字紧贴选择框
            val inset = -textSize.coerceAtLeast(2f)
            bounds.inset(inset, inset)
            return bounds
        }

        private fun createLayout(): StaticLayout {
            // The wrap width is kept at least 1. For example, a width of 0.6 becomes 1, and
            // negative widths also become 1.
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

            // Both slanted edges move inward by the same amount. With a bottom of 100 and a top of
            // 60, deltaX is 20, so the top runs from x+20 to x+80.
            val deltaX = (bottomWidth - topWidth) / 2
            val path = android.graphics.Path().apply {
                moveTo(bottomLeft.x, bottomLeft.y)
                lineTo(bottomLeft.x + bottomWidth, bottomLeft.y)
                // A positive height places the top edge above the base, because the y value
                // decreases.
                lineTo(bottomLeft.x + bottomWidth - deltaX, bottomLeft.y - height)
                lineTo(bottomLeft.x + deltaX, bottomLeft.y - height)
                close()
            }
            canvas.drawPath(path, paint)
        }
    }
}
