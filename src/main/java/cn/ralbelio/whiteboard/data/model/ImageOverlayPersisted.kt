/*
 * Holds one image overlay's source uri, position, size, rotation, flip, scale and lock state as
 * plain values; flipX, overlayTool, scaleAnchor and isLocked fall back to defaults when omitted.
 */
package cn.ralbelio.whiteboard.data.model

data class ImageOverlayPersisted(
    val id: String,
    val uri: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val rotation: Float,
    val flipX: Boolean = false,
    val scale: Float,
    val aspectRatio: Float,
    val overlayTool: String? = null, // 记录是由哪个工具创建的
    val scaleAnchor: String = "TopLeft", // 记录缩放锚点，默认为左上角
    val isLocked: Boolean = false // 记录图片是否被锁定
)
