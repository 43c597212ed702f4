/*
 * Room row recording when a document id was opened, with at most one row per id.
 */
package cn.ralbelio.whiteboard.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recent_documents")
data class RecentDocumentEntity(
    @PrimaryKey val id: String,
    val openedAt: Long = System.currentTimeMillis()
)
