/*
 * Room row linking a tag to a document id.
 */
package cn.ralbelio.whiteboard.data.db.entity

import androidx.room.Entity

/**
 * The composite key allows each tag and document pair only once.
 */
@Entity(tableName = "tags", primaryKeys = ["tag", "documentId"])
data class TagEntity(
    val tag: String,
    val documentId: String
)
