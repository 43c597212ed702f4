/*
 * System-generated bookmark kinds, stored in CanvasBookmark.systemType with world coordinates.
 */
package cn.ralbelio.whiteboard.data.model

enum class BookmarkSystemType {
    FIRST_STROKE,         // 第一笔内容
    LIKELY_CONTENT,       // 最可能的内容
    LAST_STROKE           // 最后内容
}
