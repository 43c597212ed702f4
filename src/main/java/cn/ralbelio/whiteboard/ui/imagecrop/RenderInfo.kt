package cn.ralbelio.whiteboard.ui.imagecrop

import android.graphics.RectF

/**
 * 包含了在屏幕上实际渲染图片的位置和大小信息。其中的 [RectF] 是 Android Graphics 的类，使用 **左上角和右下角** 的双点来描述矩形框。
 *
 * @param imageRectOnScreen 渲染后图片在屏幕上的实际边界矩形
 * @param scale 从原始图片尺寸到屏幕渲染尺寸的缩放比例
 */
internal data class RenderInfo(
    val imageRectOnScreen: RectF,
    val scale: Float,
)
