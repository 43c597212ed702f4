/*
 * Room row for one history entry: full text, an indexed hash for duplicate lookups, and a preview
 * for listing.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "text_history",
    indices = [Index(value = ["text_hash"])]
)
data class TextHistoryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val text: String,
    @ColumnInfo(name = "text_hash")
    val textHash: String,
    val preview: String
)
