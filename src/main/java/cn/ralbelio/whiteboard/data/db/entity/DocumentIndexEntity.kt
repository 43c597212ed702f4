/*
 * Room row for document_index, one per document id, holding title, timestamps, thumbnail path and
 * listing counters.
 */
package cn.ralbelio.whiteboard.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * lastOpenedAt defaults to the moment the object is built, not when it is inserted.
 */
@Entity(tableName = "document_index")
data class DocumentIndexEntity(
    @PrimaryKey val id: String,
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
