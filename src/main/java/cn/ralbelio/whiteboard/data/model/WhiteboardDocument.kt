package cn.ralbelio.whiteboard.data.model

import cn.ralbelio.whiteboard.util.FileUtils

/**
 * 白板文档
 */
data class WhiteboardDocument(
    val id: String = FileUtils.generateUUID(),
    val metadata: DocumentMetadata,
    val pages: List<WhiteboardPage>,
    val currentPageIndex: Int = 0
)
