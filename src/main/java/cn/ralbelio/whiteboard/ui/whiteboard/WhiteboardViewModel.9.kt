package cn.ralbelio.whiteboard.ui.whiteboard

import android.util.Log
import androidx.lifecycle.ViewModel
import cn.ralbelio.whiteboard.data.model.DocumentMetadata
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WhiteboardViewModel(
    private val repository: WhiteboardRepository
) : ViewModel() {

    companion object {
        private const val TAG = "WhiteboardViewModel"
        private const val COLLABORATION_ROOM_TAG_PREFIX = "collab_room:"
        private const val FILE_LIST_PAGE_SIZE = 60
    }

    // 当前文档
    val currentDocument: StateFlow<WhiteboardDocument?> = repository.currentDocument

    // 最近一次有效的文档引用
    private var _latestDocument: WhiteboardDocument? = null

    // 协同文档准备互斥锁，防止并发创建
    private val collaborationDocumentMutex = Mutex()

    /**
     * 准备协同文档
     *
     * @param roomId 房间ID（用于生成文档标签），如果为空则复用当前无限画布或创建新的协同文档
     * @return 文档实例，失败返回null
     */
    suspend fun prepareCollaborationDocument(roomId: String?): WhiteboardDocument? {
        try {
            // The lock spans lookup and creation, so two concurrent calls for the same room cannot
            // both miss and each create a document.
            collaborationDocumentMutex.withLock {
                // Blank or whitespace-only ids count as no room; ids are lowercased, so " AbC "
                // and "abc" both map to tag "collab_room:abc".
                val targetRoomId = roomId?.trim()?.takeIf { it.isNotEmpty() }?.lowercase()
                val roomTag = targetRoomId?.let { buildCollaborationRoomTag(it) }

                val activeDocument = currentDocument.value ?: _latestDocument

                if (targetRoomId == null) {
                    // 先检查当前文档是否是无限画布
                    val activeMetadata = activeDocument?.metadata

                    // Without a room, any infinite canvas is reused, whatever room tag it carries.
                    if (activeDocument != null && activeMetadata?.isInfiniteCanvas == true) {
                        // 当前文档是无限画布，直接使用
                        return activeDocument
                    }

                    // 当前文档不是无限画布，创建新的协同文档
                    val createdDocument = createCollaborationDocument(null)
                    refreshFilesList()
                    return createdDocument
                }

                if (
                    activeDocument != null &&
                    activeDocument.metadata.isInfiniteCanvas &&
                    hasCollaborationRoomTag(activeDocument.metadata, targetRoomId)
                ) {
                    return activeDocument
                }

                if (roomTag == null) {
                    return null
                }

                val manifestMatch = findInfiniteCollaborationDocumentByTag(roomTag)
                if (manifestMatch != null) {
                    // 精确命中：加载已有的协同文档
                    repository.loadDocument(manifestMatch.id)
                    // If loading leaves no document, fall through and create a new one.
                    val loadedDocument = repository.currentDocument.value ?: _latestDocument
                    if (loadedDocument != null) {
                        _latestDocument = loadedDocument
                        return loadedDocument
                    }
                }

                // 未找到可用文档，创建新文档
                val createdDocument = createCollaborationDocument(targetRoomId)
                refreshFilesList()
                return createdDocument
            }
        } catch (e: Exception) {
            Log.e(TAG, "准备协同文档失败: ${e.message}", e)
            return null
        }
    }

    /**
     * 创建协同文档
     * @param roomId 房间ID，如果为空则为本地房间
     */
    private suspend fun createCollaborationDocument(roomId: String?): WhiteboardDocument? {
        val documentName = if (roomId != null && roomId.isNotBlank()) {
            // The name uses the first 4 characters uppercased, e.g. "ab12xy" gives "Collab AB12";
            // shorter ids are used whole.
            val roomLabel = roomId.take(4).uppercase()
            "Collab $roomLabel"
        } else {
            "Collab ${generateAutoDocumentTitle()}"
        }

        // 创建新的协同文档
        repository.createNewDocument(
            name = documentName,
            isInfiniteCanvas = true  // 协同文档始终使用无限画布
        )

        // Fall back to the last known document; null if neither exists.
        val createdDocument = repository.currentDocument.value ?: _latestDocument ?: return null

        // 如果有roomId，将其添加到文档标签中
        if (roomId != null && roomId.isNotBlank()) {
            val roomTag = buildCollaborationRoomTag(roomId)
            val updatedMetadata = createdDocument.metadata.copy(
                tags = createdDocument.metadata.tags
                    .filterNot { it.startsWith(COLLABORATION_ROOM_TAG_PREFIX, ignoreCase = true) }
                    .toMutableList()
                    .apply { add(roomTag) }
            )
            val taggedDocument = createdDocument.copy(metadata = updatedMetadata)
            // Persist the tagged copy; the tag is what later tag lookups match on.
            repository.saveDocument(taggedDocument)

            // 更新 _latestDocument 为带标签的版本
            _latestDocument = taggedDocument
            return taggedDocument
        } else {
            _latestDocument = createdDocument
            return createdDocument
        }
    }

    /**
     * 根据房间标签查找无限画布文档
     */
    private suspend fun findInfiniteCollaborationDocumentByTag(
        roomTag: String
    ): cn.ralbelio.whiteboard.data.model.DocumentMetadata? {
        var offset = 0

        while (true) {
            val page = repository.getDocumentsPage(
                limit = FILE_LIST_PAGE_SIZE,
                offset = offset
            )
            if (page.isEmpty()) {
                return null
            }

            // The first match in page order wins; tag comparison ignores case.
            page.firstOrNull { metadata ->
                metadata.isInfiniteCanvas &&
                        metadata.tags.any { tag -> tag.equals(roomTag, ignoreCase = true) }
            }?.let { return it }

            // A short page is the last one, so stop without querying an empty next page. Offsets
            // run 0, 60, 120 and so on.
            if (page.size < FILE_LIST_PAGE_SIZE) {
                return null
            }

            offset += page.size
        }
    }

    private fun buildCollaborationRoomTag(roomId: String): String {
        return "$COLLABORATION_ROOM_TAG_PREFIX${roomId.lowercase()}"
    }

    private fun hasCollaborationRoomTag(metadata: DocumentMetadata, roomId: String): Boolean {
        val expectedTag = buildCollaborationRoomTag(roomId)
        return metadata.tags.any { tag -> tag.equals(expectedTag, ignoreCase = true) }
    }
}
