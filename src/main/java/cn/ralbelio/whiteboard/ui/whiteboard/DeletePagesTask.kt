package cn.ralbelio.whiteboard.ui.whiteboard

import android.util.Log

/**
 * 删除页面任务
 *
 * @param pageIds 要删除的页面ID列表
 */
private suspend fun WhiteboardViewModel.deletePagesTask(pageIds: List<String>) {
    try {
        if (pageIds.isEmpty()) { Log.w("WhiteboardViewModel", "删除页面: 页面ID列表为空"); return }
        // With no document loaded there is nothing to count against, so nothing is deleted.
        val currentDoc = _latestDocument
        if (currentDoc == null) {
            return
        }
        
        Log.d("WhiteboardViewModel", "删除页面: 要删除${pageIds.size}个页面，当前总页数${currentDoc.pages.size}")
        
        // Every id counts as one page of this document. For example, 3 pages and 3 ids give 0,
        // which takes the keep-one branch.
        val remainingPages = currentDoc.pages.size - pageIds.size
        
        if (remainingPages < 1) {
            Log.w("WhiteboardViewModel", "删除页面: 删除后页面数量将小于1，调整删除策略")
            
            // 保留至少一页，删除其他页面
            val pagesToActuallyDelete = pageIds.toMutableList()
            // Only the first page is spared. If its id is not in the list, the list is deleted
            // unchanged.
            if (currentDoc.pages.isNotEmpty() && pagesToActuallyDelete.contains(currentDoc.pages[0].id)) {
                pagesToActuallyDelete.remove(currentDoc.pages[0].id) // 保留第一页
            }
            
            if (pagesToActuallyDelete.isEmpty()) {
                Log.w("WhiteboardViewModel", "删除页面: 没有可删除的页面")
                return
            }
            
            Log.d("WhiteboardViewModel", "删除页面: 实际删除${pagesToActuallyDelete.size}个页面")
            repository.deletePages(pagesToActuallyDelete)
        } else {
            // 删除所有指定页面
            Log.d("WhiteboardViewModel", "删除页面: 正常删除${pageIds.size}个页面")
            repository.deletePages(pageIds)
        }
    } catch (e: Exception) {
        // Failures are only logged, and the caller is not told.
        Log.e("WhiteboardViewModel", "删除页面异常: ${e.message}", e)
    }
}
