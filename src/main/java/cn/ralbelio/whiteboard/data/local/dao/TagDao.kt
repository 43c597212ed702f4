/*
 * Maintains the tag rows of each document in the tags table, where a document's tags are always
 * rewritten as a whole set rather than edited one by one.
 */
package cn.ralbelio.whiteboard.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import cn.ralbelio.whiteboard.data.db.entity.TagEntity

@Dao
interface TagDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(tags: List<TagEntity>)

    @Query("DELETE FROM tags WHERE documentId = :documentId")
    suspend fun deleteByDocumentId(documentId: String)

    /**
     * Replaces the document's tag rows with the given list.
     */
    @Transaction
    suspend fun updateDocumentTags(documentId: String, tags: List<String>) {
        // Because of @Transaction, the delete and insert commit together.
        deleteByDocumentId(documentId)
        // Duplicates are dropped before insert, so ["a","a"] yields one row, and an empty list
        // leaves the document untagged.
        insertAll(tags.distinct().map { TagEntity(tag = it, documentId = documentId) })
    }
}
