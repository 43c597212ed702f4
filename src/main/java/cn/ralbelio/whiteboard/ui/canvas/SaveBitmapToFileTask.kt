package cn.ralbelio.whiteboard.ui.canvas

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

/**
 * 保存位图到文件
 */
suspend fun CanvasViewModel.saveBitmapToFileTask(targetFileName: String?, context: Context, bitmap: Bitmap) {
    try {
        // Explicit name first, then the current page's name; with neither, nothing is saved.
        val targetPageId = targetFileName
            ?: currentPageId?.let { finiteCanvasFileName(it) }
            ?: return

        initPersistenceManager(context)

        getPersistenceManager().saveImage(bitmap, targetPageId)

    } catch (e: Exception) {
        Log.e("CanvasViewModel", "保存位图错误", e)
    } catch (oom: OutOfMemoryError) {
        // OutOfMemoryError isn't an Exception, so it needs its own catch.
        Log.e("CanvasViewModel", "保存位图内存不足", oom)
    }
}
