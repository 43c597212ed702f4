/*
 * Holds app-wide preferences, and every query reads or updates only the row whose id is 0. The
 * single-field UPDATE methods change nothing until such a row exists. initializeIfEmpty inserts
 * one with default colors and pen width when the read finds none.
 */
package cn.ralbelio.whiteboard.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import cn.ralbelio.whiteboard.data.db.entity.UserPreferencesEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UserPreferencesDao {
    
    /**
     * Returns null when no row with id 0 exists, which initializeIfEmpty treats as the signal to
     * insert defaults.
     */
    @Query("SELECT * FROM user_preferences WHERE id = 0")
    suspend fun getUserPreferences(): UserPreferencesEntity?
    
    @Query("SELECT * FROM user_preferences WHERE id = 0")
    fun getUserPreferencesFlow(): Flow<UserPreferencesEntity?>
    
    /**
     * REPLACE overwrites the entire row on a key conflict, so every field comes from the passed
     * entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(preferences: UserPreferencesEntity)
    
    @Update
    suspend fun update(preferences: UserPreferencesEntity)
    
    @Query("UPDATE user_preferences SET defaultPenColor = :color WHERE id = 0")
    suspend fun updateDefaultPenColor(color: Int)
    
    @Query("UPDATE user_preferences SET defaultPenWidth = :width WHERE id = 0")
    suspend fun updateDefaultPenWidth(width: Float)
    
    @Query("UPDATE user_preferences SET defaultBackgroundColor = :color WHERE id = 0")
    suspend fun updateDefaultBackgroundColor(color: Int)
    
    @Query("UPDATE user_preferences SET themeMode = :mode WHERE id = 0")
    suspend fun updateThemeMode(mode: String)
    
    @Query("UPDATE user_preferences SET autoSaveInterval = :interval WHERE id = 0")
    suspend fun updateAutoSaveInterval(interval: Long)
    
    /**
     * Takes a non-null String, so lastDocumentId cannot be cleared back to null here; that needs
     * insert or update with a whole entity.
     */
    @Query("UPDATE user_preferences SET lastDocumentId = :documentId WHERE id = 0")
    suspend fun updateLastDocumentId(documentId: String)
    
    // 插入默认偏好设置，如果不存在
    suspend fun initializeIfEmpty() {
        // Inserts only when no row is found, so existing preferences are never overwritten.
        if (getUserPreferences() == null) {
            // The hex color literals are Long values above Int range, so toInt keeps their 32 bits
            // as a negative Int for the packed ARGB column.
            insert(
                UserPreferencesEntity(
                    lastDocumentId = null,
                    defaultBackgroundColor = 0xFFFFFFFF.toInt(),
                    defaultPenColor = 0xFF000000.toInt(),
                    defaultPenWidth = 2.0f
                )
            )
        }
    }
}
