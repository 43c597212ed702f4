package cn.ralbelio.whiteboard.ui.whiteboard

import android.util.Log

import cn.ralbelio.whiteboard.data.model.WhiteboardDocument

import kotlinx.coroutines.CoroutineScope

/**
 * 文档流收集器
 * 
 * 用于监听文档流的变化，并在文档变化时安全地更新UI状态
 */
private class DocumentCollector(
    private val model: WhiteboardViewModel,
    private val scope: CoroutineScope
) : kotlinx.coroutines.flow.FlowCollector<WhiteboardDocument?> {
    override suspend fun emit(document: WhiteboardDocument?) {
        try {
            // 文档状态更新到ViewModel
            model._latestDocument = document
            
            // 安全地更新状态
            if (document != null) {
                Log.d("WhiteboardViewModel", "文档更新: ${document.id}, 页数: ${document.pages.size}, 当前页面: ${document.currentPageIndex}")
                
                // The page is indexed only after validation passes; otherwise the current page is
                // cleared instead of indexed.
                if (model.validateDocumentState(document)) {
                    model.safeUpdateCurrentPage(document.pages[document.currentPageIndex])
                } else {
                    Log.w("WhiteboardViewModel", "文档状态异常: 页数=${document.pages.size}, 当前索引=${document.currentPageIndex}")
                    model.safeUpdateCurrentPage(null)
                }
                
                // 更新页面列表
                model.updatePagesList(document)
            } else {
                Log.w("WhiteboardViewModel", "文档为空")
                model.safeUpdateCurrentPage(null)
                model.safeUpdatePages(emptyList())
            }
            
            // Loading is cleared on every path, including the catch below, so a failed update
            // never leaves it stuck on.
            model._isLoading.value = false
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "处理文档更新异常: ${e.message}", e)
            model._isLoading.value = false
        }
    }
}
