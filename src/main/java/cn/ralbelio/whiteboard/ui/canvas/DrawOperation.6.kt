package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Every case draws itself straight onto an android.graphics.Canvas, in the coordinates it stores.
 */
sealed class DrawOperation {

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
         * Faces are filled before any edge is stroked, so the outlines always end up on top of the
         * fills. The base face is never filled, only outlined.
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
                // The hidden edge gets a thinner stroke and a lower alpha, both scaled by the same
                // factor, so it looks both lighter and fainter than visible edges.
                strokeWidth = this@FrustumOfPyramid.strokeWidth * hiddenStrokeWidthScale
                // The dash pattern is built from the reduced width, not the original one, so dash
                // lengths follow the thinner line.
                pathEffect = hiddenPathEffect(this.strokeWidth)
                alpha = (paint.alpha * hiddenStrokeWidthScale).toInt()
            }

            // 计算四棱台的八个顶点
            val halfBaseWidth = baseWidth / 2f
            // Screen y grows downward, so the "top" corners sit at the larger y. They form the
            // front edge, nearest the viewer, and the "bottom" corners form the back edge.
            val halfBaseHeight = baseHeight / 2f

            // 底面四个点
            val baseTopLeft = Offset(baseCenter.x - halfBaseWidth, baseCenter.y + halfBaseHeight)
            val baseTopRight = Offset(baseCenter.x + halfBaseWidth, baseCenter.y + halfBaseHeight)
            val baseBottomRight = Offset(baseCenter.x + halfBaseWidth, baseCenter.y - halfBaseHeight)
            val baseBottomLeft = Offset(baseCenter.x - halfBaseWidth, baseCenter.y - halfBaseHeight)

            // 顶面中心点（向上偏移height）
            val topCenterX = baseCenter.x
            // Subtracting height lifts the top face up the screen. With a base centre y of 500 and
            // a height of 200, the top centre lands at y 300, on the same x.
            val topCenterY = baseCenter.y - height

            // 顶面四个点
            val halfTopWidth = topWidth / 2f
            val halfTopHeight = topHeight / 2f
            // With a topWidth of 100, the top corners sit at the centre x minus 50 and plus 50. A
            // topWidth of 0 collapses the top face to a vertical segment.
            val topTopLeft = Offset(topCenterX - halfTopWidth, topCenterY + halfTopHeight)
            val topTopRight = Offset(topCenterX + halfTopWidth, topCenterY + halfTopHeight)
            val topBottomRight = Offset(topCenterX + halfTopWidth, topCenterY - halfTopHeight)
            val topBottomLeft = Offset(topCenterX - halfTopWidth, topCenterY - halfTopHeight)

            // 如果需要填充，先填充顶面和四个侧面
            if (filled) {
                // This copies the stroke paint, so the colour and anti-aliasing carry over and
                // only the style changes.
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
                // Fills use the reduced alpha so the edges stay readable over them. When that
                // alpha is below full, faces that overlap on screen blend more than once and look
                // darker.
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
                // The top-face edges run TL→TR→BR→BL and back to TL, closing the ring. All four
                // are solid, including the back one.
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
                // Each vertical edge joins a base corner to the top corner with the same name. All
                // four are drawn solid.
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
         * Drawing a recycled bitmap throws, so such an image is skipped before any other work is
         * done.
         */
        override fun drawOnAndroidCanvas(canvas: android.graphics.Canvas) {
            // 🛡️ 绘制前安全检查
            if (bitmap.isRecycled) return
            // A NaN or infinite position would make an unusable destination rectangle, so nothing
            // is drawn.
            if (position.x.isInfinite() || position.x.isNaN() || position.y.isInfinite() || position.y.isNaN()) return

            val paint = android.graphics.Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
            }

            // When size is null, the bitmap's pixel dimensions are used as the display size.
            val width = size?.width ?: bitmap.width.toFloat()
            val height = size?.height ?: bitmap.height.toFloat()

            // 🛡️ 检查尺寸有效性
            if (width.isInfinite() || width.isNaN() || height.isInfinite() || height.isNaN() || width <= 0 || height <= 0) return

            val destRect = android.graphics.RectF(
                position.x, position.y,
                position.x + width, position.y + height
            )

            // The rotation is about the centre of the destination rectangle. save/restore keeps
            // the rotation from affecting later operations on the same canvas.
            if (rotation != 0f) {
                canvas.save()
                canvas.rotate(rotation, destRect.centerX(), destRect.centerY())
                // A null source rectangle draws the whole bitmap stretched into destRect, so the
                // shown aspect ratio follows size rather than the bitmap.
                canvas.drawBitmap(bitmap, null, destRect, paint)
                canvas.restore()
            } else {
                canvas.drawBitmap(bitmap, null, destRect, paint)
            }
        }
    }

}
