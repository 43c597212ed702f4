package cn.ralbelio.whiteboard.data.file

import cn.ralbelio.whiteboard.data.model.DocumentMetadata
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage

/**
 * 文档管理器接口
 * 负责文档的保存、加载、创建和删除
 */
interface DocumentManager {
    
    /**
     * 保存文档
     * 
     * @param document 要保存的文档
     */
    suspend fun saveDocument(document: WhiteboardDocument)
    
    /**
     * 加载文档
     * 
     * @param id 文档ID
     * @return 加载的文档，不存在或无法读取时抛出异常
     */
    suspend fun loadDocument(id: String): WhiteboardDocument
    
    /**
     * 创建新文档
     * 
     * @param title 文档标题
     * @param isInfiniteCanvas 是否为无限画布模式
     * @return 新创建的文档
     */
    suspend fun createDocument(title: String, isInfiniteCanvas: Boolean = true): WhiteboardDocument
    
    /**
     * 删除文档
     * 
     * @param id 文档ID
     */
    suspend fun deleteDocument(id: String)
    
    /**
     * 批量删除多个文档
     * 
     * @param ids 文档ID列表
     */
    suspend fun deleteDocuments(ids: List<String>)
    
    /**
     * 获取所有文档元数据
     * 
     * @return 文档元数据列表
     */
    suspend fun getAllDocuments(): List<DocumentMetadata>
    
    /**
     * 搜索文档
     * 
     * @param query 搜索关键词
     * @return 匹配的文档元数据列表
     */
    suspend fun searchDocuments(query: String): List<DocumentMetadata>
    
    /**
     * 获取最近访问的文档
     * 
     * @param limit 限制数量
     * @return 最近访问的文档元数据列表
     */
    suspend fun getRecentDocuments(limit: Int): List<DocumentMetadata>
    
    /**
     * 获取分页文档列表
     * 
     * @param limit 限制数量
     * @param offset 偏移量
     * @return 文档元数据列表
     */
    suspend fun getDocumentsPage(limit: Int, offset: Int): List<DocumentMetadata>
    
    /**
     * 获取文档总数
     * 
     * @return 文档总数
     */
    suspend fun getDocumentCount(): Int
    
    /**
     * 更新文档标题
     * 
     * @param id 文档ID
     * @param newTitle 新标题
     */
    suspend fun renameDocument(id: String, newTitle: String)
    
    /**
     * 删除页面
     * 
     * @param documentId 文档ID
     * @param pageIndex 页面索引
     */
    suspend fun deletePage(documentId: String, pageIndex: Int)
    
    /**
     * 批量删除页面
     * 
     * @param documentId 文档ID
     * @param pageIndices 页面索引列表
     */
    suspend fun deletePages(documentId: String, pageIndices: List<Int>)
    
    /**
     * 添加页面到文档
     * 
     * @param documentId 文档ID
     * @param page 要添加的页面
     */
    suspend fun addPage(documentId: String, page: WhiteboardPage)
    
    /**
     * 在指定位置插入页面
     * 
     * @param documentId 文档ID
     * @param pageIndex 要插入的页面索引，新页面将插入到该索引之后
     * @param page 要添加的页面
     */
    suspend fun insertPageAfterIndex(documentId: String, pageIndex: Int, page: WhiteboardPage)
    
    /**
     * 更新页面内容
     * 
     * @param documentId 文档ID
     * @param pageIndex 页面索引
     * @param page 更新后的页面
     */
    suspend fun updatePage(documentId: String, pageIndex: Int, page: WhiteboardPage)
    
    /**
     * 启用自动保存
     * 
     * @param interval 保存间隔（毫秒）
     */
    suspend fun enableAutoSave(interval: Long = 30000)
    
    /**
     * 禁用自动保存
     */
    suspend fun disableAutoSave()

    /**
     * 获取首页
     */
    suspend fun getFirstPage(documentId: String): WhiteboardPage?
}
