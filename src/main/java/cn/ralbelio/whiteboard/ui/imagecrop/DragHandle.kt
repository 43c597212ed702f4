package cn.ralbelio.whiteboard.ui.imagecrop

import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.hypot

/**
 * 裁剪框上被拖动的部位。NONE 表示拖动没有落在任何手柄或框内。
 */
internal enum class DragHandle(
    val west: Boolean = false,
    val east: Boolean = false,
    val north: Boolean = false,
    val south: Boolean = false,
) {
    NONE,
    TOP_LEFT(west = true, north = true),
    TOP(north = true),
    TOP_RIGHT(east = true, north = true),
    LEFT(west = true),
    RIGHT(east = true),
    BOTTOM_LEFT(west = true, south = true),
    BOTTOM(south = true),
    BOTTOM_RIGHT(east = true, south = true),
    MOVE,
}

/**
 * 位图坐标中的矩形换算到屏幕坐标。
 */
internal fun bitmapToScreen(rect: RectF, renderInfo: RenderInfo): RectF {
    val origin = renderInfo.imageRectOnScreen
    return RectF(
        origin.left + rect.left * renderInfo.scale,
        origin.top + rect.top * renderInfo.scale,
        origin.left + rect.right * renderInfo.scale,
        origin.top + rect.bottom * renderInfo.scale,
    )
}

/**
 * 按屏幕坐标找出离按下点最近的手柄；角优先于边，都不在半径内而点在框内时为 MOVE。
 */
internal fun resolveDragHandle(offset: Offset, screenRect: RectF, touchRadiusPx: Float): DragHandle {
    val centerX = screenRect.centerX()
    val centerY = screenRect.centerY()
    val corners = listOf(
        DragHandle.TOP_LEFT to Offset(screenRect.left, screenRect.top),
        DragHandle.TOP_RIGHT to Offset(screenRect.right, screenRect.top),
        DragHandle.BOTTOM_LEFT to Offset(screenRect.left, screenRect.bottom),
        DragHandle.BOTTOM_RIGHT to Offset(screenRect.right, screenRect.bottom),
    )
    corners.minByOrNull { (_, point) -> hypot(offset.x - point.x, offset.y - point.y) }
        ?.takeIf { (_, point) -> hypot(offset.x - point.x, offset.y - point.y) <= touchRadiusPx }
        ?.let { return it.first }
    val edges = listOf(
        DragHandle.TOP to Offset(centerX, screenRect.top),
        DragHandle.BOTTOM to Offset(centerX, screenRect.bottom),
        DragHandle.LEFT to Offset(screenRect.left, centerY),
        DragHandle.RIGHT to Offset(screenRect.right, centerY),
    )
    edges.minByOrNull { (_, point) -> hypot(offset.x - point.x, offset.y - point.y) }
        ?.takeIf { (_, point) -> hypot(offset.x - point.x, offset.y - point.y) <= touchRadiusPx }
        ?.let { return it.first }
    return if (screenRect.contains(offset.x, offset.y)) DragHandle.MOVE else DragHandle.NONE
}

/**
 * 按拖动的手柄移动裁剪框（位图像素）。框不小于 minCropSize、不出图片；有比例时保持宽高比。
 */
internal fun updateCropRectByDrag(
    current: RectF,
    handle: DragHandle,
    deltaX: Float,
    deltaY: Float,
    imageWidth: Int,
    imageHeight: Int,
    minCropSize: Float,
    aspectRatio: Float?,
): RectF {
    val maxW = imageWidth.toFloat()
    val maxH = imageHeight.toFloat()
    val minSize = minCropSize.coerceAtMost(minOf(maxW, maxH))
    if (handle == DragHandle.NONE) return RectF(current)
    if (handle == DragHandle.MOVE) {
        val dx = deltaX.coerceIn(-current.left, maxW - current.right)
        val dy = deltaY.coerceIn(-current.top, maxH - current.bottom)
        return RectF(current.left + dx, current.top + dy, current.right + dx, current.bottom + dy)
    }
    if (aspectRatio == null) {
        var left = current.left
        var top = current.top
        var right = current.right
        var bottom = current.bottom
        if (handle.west) left = (left + deltaX).coerceIn(0f, right - minSize)
        if (handle.east) right = (right + deltaX).coerceIn(left + minSize, maxW)
        if (handle.north) top = (top + deltaY).coerceIn(0f, bottom - minSize)
        if (handle.south) bottom = (bottom + deltaY).coerceIn(top + minSize, maxH)
        return RectF(left, top, right, bottom)
    }
    // 固定比例：以对边（或对边中点）为锚，宽度变化取两轴中较大的一方。
    val ratio = aspectRatio
    val dw = if (handle.west) -deltaX else if (handle.east) deltaX else 0f
    val dh = if (handle.north) -deltaY else if (handle.south) deltaY else 0f
    val widthChange = if (abs(dw) >= abs(dh * ratio)) dw else dh * ratio
    val minWidth = maxOf(minSize, minSize * ratio)
    var width = (current.width() + widthChange).coerceAtLeast(minWidth)
    val anchorX = when {
        handle.west -> current.right
        handle.east -> current.left
        else -> current.centerX()
    }
    val anchorY = when {
        handle.north -> current.bottom
        handle.south -> current.top
        else -> current.centerY()
    }
    val roomX = when {
        handle.west -> anchorX
        handle.east -> maxW - anchorX
        else -> 2f * minOf(anchorX, maxW - anchorX)
    }
    val roomY = when {
        handle.north -> anchorY
        handle.south -> maxH - anchorY
        else -> 2f * minOf(anchorY, maxH - anchorY)
    }
    width = minOf(width, roomX, roomY * ratio)
    val height = width / ratio
    val left = when {
        handle.west -> anchorX - width
        handle.east -> anchorX
        else -> anchorX - width / 2f
    }
    val top = when {
        handle.north -> anchorY - height
        handle.south -> anchorY
        else -> anchorY - height / 2f
    }
    return RectF(left, top, left + width, top + height)
}
