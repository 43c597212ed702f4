/*
 * Room DAO for the text history table and its metadata flag. Pages are keyed by id rather than
 * offset, and list queries return only id and preview, so full text is read one row at a time
 * through textFor.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TextHistoryDao {
    /**
     * Newest first, below beforeId: pass the last item's id as beforeId to fetch the next page.
     */
    @Query("SELECT id, preview FROM text_history WHERE id < :beforeId ORDER BY id DESC LIMIT :limit")
    suspend fun loadPage(beforeId: Long, limit: Int): List<TextHistoryItem>

    @Query("SELECT text FROM text_history WHERE id = :id LIMIT 1")
    suspend fun textFor(id: Long): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(items: List<TextHistoryEntity>)

    @Query("DELETE FROM text_history WHERE id = :id")
    suspend fun delete(id: Long): Int

    @Query("DELETE FROM text_history")
    suspend fun clear(): Int

    /**
     * The indexed hash narrows the search; comparing text as well means a hash collision is not
     * reported as a match.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM text_history WHERE text_hash = :hash AND text = :text)")
    suspend fun contains(hash: String, text: String): Boolean

    @Query("SELECT COUNT(*) FROM text_history")
    suspend fun count(): Int

    // 只保留最新的 keepCount 条记录
    @Query(
        "DELETE FROM text_history WHERE id IN (" +
            "SELECT id FROM text_history ORDER BY id ASC LIMIT (SELECT MAX(COUNT(*) - :keepCount, 0) FROM text_history)" +
            ")"
    )
    /**
     * With 105 rows and keepCount 100, the five lowest ids are deleted; MAX keeps the limit at 0
     * when fewer rows exist.
     */
    suspend fun pruneOldest(keepCount: Int)

    @Query("SELECT EXISTS(SELECT 1 FROM text_history_meta WHERE key = 'legacy_imported')")
    suspend fun hasImportedLegacyHistory(): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun markLegacyImported(metadata: TextHistoryMetadata)
}
