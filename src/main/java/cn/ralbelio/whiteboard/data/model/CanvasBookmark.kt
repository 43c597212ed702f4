package cn.ralbelio.whiteboard.data.model

import cn.ralbelio.whiteboard.util.FileUtils

/**
 * Canvas bookmark for saving viewport positions.
 */
data class CanvasBookmark(
    val id: String = FileUtils.generateUUID(),
    val name: String,
    val scale: Float,
    val offsetX: Float,
    val offsetY: Float,
    val createdAt: Long = System.currentTimeMillis(),
    // 系统书签专用字段
    val worldX: Float? = null,        // 世界坐标X
    val worldY: Float? = null,        // 世界坐标Y
    val systemType: BookmarkSystemType? = null  // 系统书签类型
)
