package cn.ralbelio.whiteboard.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id defaults to 0, the single row that UserPreferencesDao reads and updates.
 */
@Entity(tableName = "user_preferences")
data class UserPreferencesEntity(
    @PrimaryKey val id: Int = 0,
    val lastDocumentId: String?,
    val defaultBackgroundColor: Int,
    val defaultPenColor: Int,
    val defaultPenWidth: Float,
    val autoSaveInterval: Long = 30000,
    val themeMode: String = "system"
)
