package cn.ralbelio.whiteboard.ui.tools

/**
 * 归一化裁剪矩形：x/y/w/h 均在 0~1 区间。
 */
internal data class NormalizedImageCropRect(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float
)
