package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.toArgb

/**
 * 绘制操作，封装了一次绘制动作的全部参数。
 * 抽象基类设计：所有绘制主体为密封子类，每个子类实现 drawOnAndroidCanvas 自渲染。
 */
sealed class DrawOperation {

    /**
     * 將操作自身繪製到原生 Android Canvas。
     */
    abstract fun drawOnAndroidCanvas(canvas: Canvas)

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

        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val paint = Paint().apply {
                color = this@Ellipse.color.toArgb()
                strokeWidth = this@Ellipse.strokeWidth
                style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            // Only outlines receive the dash effect, so the edge of a filled ellipse stays
            // continuous.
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

        override fun drawOnAndroidCanvas(canvas: Canvas) {
            val fallbackPaint = Paint().apply {
                color = android.graphics.Color.TRANSPARENT
                strokeWidth = this@EraserStroke.strokeWidth
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                // CLEAR turns covered pixels fully transparent, so the paint color has no effect
                // on the result.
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
                strokeWidth = this@FrustumOfCone.strokeWidth * hiddenStrokeWidthScale
                pathEffect = hiddenPathEffect(strokeWidth)
                // Alpha is scaled by the same factor as the width, so the hidden arc is both
                // thinner and fainter. toInt truncates the result.
                alpha = (solidPaint.alpha * hiddenStrokeWidthScale).toInt()
            }

            // 底面椭圆
            val baseH = baseRadius * 0.5f
            val baseOval = android.graphics.RectF(
                baseCenter.x - baseRadius,
                baseCenter.y - baseH,
                baseCenter.x + baseRadius,
                baseCenter.y + baseH,
            )

            // 顶面椭圆
            val topH = topRadius * 0.5f
            // Screen y grows downward, so a positive height moves the top up. For example, base
            // (100, 200) with height 50 gives top (100, 150).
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
            // Screen y grows downward, so 180→360 is the upper half of the base oval. When height
            // > 0 the body sits above the base and covers that half, so it is drawn with the
            // hidden-line paint.
            canvas.drawArc(
                baseOval, 180f, 180f, false,
                if (height > 0) dashedPaint else solidPaint,
            )

            // 顶面：前半 (0→180) 用主画笔；后半 (180→360) 在 height <= 0 时用副画笔
            canvas.drawArc(topOval, 0f, 180f, false, solidPaint)
            // When height <= 0 the top oval lies at or below the base, so its upper half is the
            // covered one. At height == 0 both ovals share a center, and only the top's back arc
            // is drawn dashed.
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
}
