package cn.ralbelio.whiteboard.ui.dialogs

import java.time.LocalDateTime

// 项目文件数据类
data class WhiteboardFile(
    val id: String,
    val name: String,
    val lastModified: LocalDateTime,
    val isCurrentFile: Boolean = false,
    val isInfiniteCanvas: Boolean = false,
    val refFileName: String? = null,
    var page: PageItem,
)
