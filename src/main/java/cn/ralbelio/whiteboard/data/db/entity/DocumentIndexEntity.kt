package cn.ralbelio.whiteboard.data.db.entity

/**
 * lastOpenedAt defaults to the clock at construction; copy() keeps the existing value.
 */
data class DocumentIndexEntity(
    val id: String,
    val title: String,
    val description: String,
    val createdAt: Long,
    val modifiedAt: Long,
    val thumbnailPath: String?,
    val pageCount: Int = 0,
    val lastOpenedAt: Long = System.currentTimeMillis(),
    val fileSize: Long = 0,
    val tags: String = ""
)
