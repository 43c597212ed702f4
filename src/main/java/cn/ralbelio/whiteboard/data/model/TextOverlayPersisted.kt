package cn.ralbelio.whiteboard.data.model

/**
 * 文本叠加层的持久化模型
 */
data class TextOverlayPersisted(
    val id: String,
    val text: String,
    val x: Float,
    val y: Float,
    val colorValue: Long,
    val fontSizeSp: Float,
    val fontWeight: Int,
    val fontStyle: Int,
    val rotation: Float,
    val scale: Float,
    val width: Float,
    val isVisible: Boolean,
    val isPlaceholderText: Boolean
)
