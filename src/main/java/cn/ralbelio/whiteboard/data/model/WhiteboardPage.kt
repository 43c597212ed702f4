package cn.ralbelio.whiteboard.data.model

import cn.ralbelio.whiteboard.util.FileUtils

/**
 * 白板页
 */
data class WhiteboardPage(
    val id: String = FileUtils.generateUUID(),
    val width: Float,
    val height: Float,
    val background: PageBackground
)
