package cn.ralbelio.whiteboard.ui.whiteboard

import android.util.Log

/**
 * 批量删除文件任务
 */
private suspend fun WhiteboardViewModel.deleteFilesTask(fileIds: List<String>) {
    // An empty list returns before the repository call and the reload.
    if (fileIds.isEmpty()) return
    try {
        repository.deleteDocuments(fileIds)
        loadAllFiles()
    } catch (e: Exception) {
        Log.e("WhiteboardViewModel", "批量删除文件失败", e)
    }
}
