package cn.ralbelio.whiteboard.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import cn.ralbelio.whiteboard.data.db.entity.DocumentIndexEntity
import kotlinx.coroutines.flow.Flow

/**
 * Every list query sorts by lastOpenedAt DESC, so updateLastOpenedTime reorders results and can
 * shift items between pages from getDocumentsPaged. searchDocuments wraps the query in %
 * wildcards, so any % or _ the user types also acts as a wildcard, and an empty query matches
 * every row. Only updateDocumentTitle touches modifiedAt; the thumbnail, page count and file size
 * updates leave it alone. The UPDATE queries silently change nothing when the id is absent, while
 * insert replaces the whole row on a key conflict.
 */
@Dao
interface DocumentIndexDao {
    
    /**
     * 获取所有文档索引（按最后访问时间降序排序）
     */
    @Query("SELECT * FROM document_index ORDER BY lastOpenedAt DESC")
    fun getAllDocumentsFlow(): Flow<List<DocumentIndexEntity>>
    
    /**
     * 获取所有文档索引（非响应式版本，一次性获取）
     */
    @Query("SELECT * FROM document_index ORDER BY lastOpenedAt DESC")
    suspend fun getAllDocuments(): List<DocumentIndexEntity>
    
    /**
     * 获取最近访问的文档（最近访问的文档排前面）
     */
    @Query("SELECT * FROM document_index ORDER BY lastOpenedAt DESC LIMIT :limit")
    suspend fun getRecentDocuments(limit: Int): List<DocumentIndexEntity>
    
    /**
     * 根据文档ID获取文档索引
     */
    @Query("SELECT * FROM document_index WHERE id = :id")
    suspend fun getById(id: String): DocumentIndexEntity?
    
    /**
     * 更新缩略图路径
     */
    @Query("UPDATE document_index SET thumbnailPath = :thumbnailPath WHERE id = :id")
    suspend fun updateThumbnail(id: String, thumbnailPath: String)
    
    /**
     * 根据标题搜索文档（支持模糊匹配）
     */
    @Query("SELECT * FROM document_index WHERE title LIKE '%' || :query || '%' ORDER BY lastOpenedAt DESC")
    suspend fun searchDocuments(query: String): List<DocumentIndexEntity>
    
    /**
     * 更新文档最后访问时间
     */
    @Query("UPDATE document_index SET lastOpenedAt = :timestamp WHERE id = :id")
    suspend fun updateLastOpenedTime(id: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * 插入文档索引
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(document: DocumentIndexEntity)
    
    /**
     * 更新文档索引
     */
    @Update
    suspend fun update(document: DocumentIndexEntity)
    
    /**
     * 删除文档索引
     */
    @Delete
    suspend fun delete(document: DocumentIndexEntity)
    
    /**
     * 根据ID删除文档索引
     */
    @Query("DELETE FROM document_index WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * 按分页获取文档列表
     */
    @Query("SELECT * FROM document_index ORDER BY lastOpenedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getDocumentsPaged(limit: Int, offset: Int): List<DocumentIndexEntity>

    /**
     * 获取文档总数
     */
    @Query("SELECT COUNT(*) FROM document_index")
    suspend fun getDocumentCount(): Int
    
    /**
     * 更新文档标题
     */
    @Query("UPDATE document_index SET title = :title, modifiedAt = :timestamp WHERE id = :id")
    suspend fun updateDocumentTitle(id: String, title: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * 更新文档页数
     */
    @Query("UPDATE document_index SET pageCount = :pageCount WHERE id = :id")
    suspend fun updatePageCount(id: String, pageCount: Int)
    
    /**
     * 更新文档大小
     */
    @Query("UPDATE document_index SET fileSize = :fileSize WHERE id = :id")
    suspend fun updateFileSize(id: String, fileSize: Long)
}
