package cn.ralbelio.whiteboard.data.db.entity

/**
 * openedAt is read when the object is built unless it is passed in explicitly.
 */
data class RecentDocumentEntity(
    val id: String,
    val openedAt: Long = System.currentTimeMillis()
)
