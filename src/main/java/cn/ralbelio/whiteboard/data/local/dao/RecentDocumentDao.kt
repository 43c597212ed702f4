/*
 * Keeps a capped list of recently opened documents keyed by id. addRecentDocument stamps the id
 * with the current time and replaces any conflicting row through REPLACE. It then prunes the table
 * down to the newest rows by openedAt.
 */
package cn.ralbelio.whiteboard.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cn.ralbelio.whiteboard.data.db.entity.RecentDocumentEntity

@Dao
interface RecentDocumentDao {
    
    /**
     * Newest first; with more rows than limit, only the first limit are returned.
     */
    @Query("SELECT * FROM recent_documents ORDER BY openedAt DESC LIMIT :limit")
    suspend fun getRecentDocuments(limit: Int): List<RecentDocumentEntity>
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(recentDocument: RecentDocumentEntity)
    
    @Query("DELETE FROM recent_documents WHERE id = :id")
    suspend fun deleteById(id: String)
    
    /**
     * Keeps the keepCount rows with the latest openedAt and deletes all others.
     */
    @Query("DELETE FROM recent_documents WHERE id NOT IN (SELECT id FROM recent_documents ORDER BY openedAt DESC LIMIT :keepCount)")
    suspend fun pruneRecentDocuments(keepCount: Int = 10)
    
    // 插入或更新最近文档记录，并保持只保留最近的10个文档
    suspend fun addRecentDocument(id: String) {
        insert(RecentDocumentEntity(id, System.currentTimeMillis()))
        // Runs after the insert, so the just-added row has the newest timestamp and survives, with
        // the default keepCount of 10.
        pruneRecentDocuments()
    }
}
