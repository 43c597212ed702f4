package cn.ralbelio.whiteboard.ui.texteditor

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per one-time marker of the history database, such as the legacy import.
 */
@Entity(tableName = "text_history_meta")
data class TextHistoryMetadata(
    @PrimaryKey
    val key: String
)
