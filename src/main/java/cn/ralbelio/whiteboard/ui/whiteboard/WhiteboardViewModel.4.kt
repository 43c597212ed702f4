package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import cn.ralbelio.whiteboard.ui.imagecrop.BackgroundCropTarget
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WhiteboardViewModel(
    private val appContext: Context,
    private val preferencesManager: WhiteboardPreferencesManager,
    initialFileId: String?,
    initialOpenFirstPage: Boolean
) : ViewModel() {

    // 数据存储库
    private val repository = WhiteboardRepository(appContext, preferencesManager)
    
    // 当前页面
    private val _currentPage = mutableStateOf<WhiteboardPage?>(null)
    
    // 最新的当前文档快照
    private var _latestDocument: WhiteboardDocument? = null

    /**
     * 插入页面
     * 在当前页之后插入新页面
     */
    fun insertPageAfterCurrent(context: Context) {
        viewModelScope.launch {
            try {
                // 无限画布不插入页面
                val doc = _latestDocument
                // An infinite canvas has no pages to insert into.
                if (doc?.metadata?.isInfiniteCanvas == true) {
                    return@launch
                }
                
                // 离开当前页前先刷新画布内容
                flushCanvasBeforeLeavingPage(context)
                
                // 获取当前页面大小
                val pageSize = currentPageSize(context)
                
                // This reads the document again after the flush, so the insert index is the one
                // current at this point.
                val currentDoc = _latestDocument ?: return@launch
                val currentIndex = currentDoc.currentPageIndex
                
                repository.insertPageAfterIndex(pageSize.width, pageSize.height, currentIndex)
                
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "插入页面异常: ${e.message}", e)
            }
        }
    }

    fun saveStateBeforeExit() {
        viewModelScope.launch {
            try {
                repository.saveCurrentDocument()
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "保存状态异常: ${e.message}", e)
            }
        }
    }
    
    /**
     * 重排页面
     * @param fromIndex 源页面索引
     * @param toIndex 目标页面索引
     */
    fun reorderPages(fromIndex: Int, toIndex: Int) {
        viewModelScope.launch {
            try {
                val currentDoc = _latestDocument ?: return@launch
                
                if (fromIndex !in currentDoc.pages.indices || 
                    toIndex !in currentDoc.pages.indices || 
                    fromIndex == toIndex) {
                    Log.w("WhiteboardViewModel", "重排页面错误: 索引无效 (fromIndex=$fromIndex, toIndex=$toIndex, 页数=${currentDoc.pages.size})")
                    return@launch
                }
                
                Log.d("WhiteboardViewModel", "重排页面: 从$fromIndex 到$toIndex, 总页数: ${currentDoc.pages.size}")
                
                val pages = currentDoc.pages.toMutableList()
                if (fromIndex >= pages.size || toIndex >= pages.size) {
                    Log.w("WhiteboardViewModel", "重排页面时索引已失效")
                    return@launch
                }
                
                // 移除源页面
                val fromPage = pages.removeAt(fromIndex)
                // 插入到目标位置
                val insertPos = if (fromIndex < toIndex) toIndex - 1 else toIndex
                pages.add(insertPos.coerceIn(0, pages.size), fromPage)
                
                // 更新当前页索引
                var newCurrentIndex = currentDoc.currentPageIndex
                // The current page stays selected. If it was moved, it follows to insertPos. A
                // page moved from before it to at or after it shifts it down one, and the reverse
                // shifts it up one.
                when {
                    fromIndex == currentDoc.currentPageIndex -> newCurrentIndex = insertPos
                    fromIndex < currentDoc.currentPageIndex && insertPos >= currentDoc.currentPageIndex -> 
                        newCurrentIndex = currentDoc.currentPageIndex - 1
                    fromIndex > currentDoc.currentPageIndex && insertPos <= currentDoc.currentPageIndex -> 
                        newCurrentIndex = currentDoc.currentPageIndex + 1
                }
                
                val updatedDoc = currentDoc.copy(
                    pages = pages,
                    currentPageIndex = newCurrentIndex.coerceIn(0, pages.size - 1)
                )
                
                // 保存更新后的文档
                repository.saveDocument(updatedDoc)
                
                Log.d("WhiteboardViewModel", "页面重排完成")
                
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "重排页面异常: ${e.message}", e)
            }
        }
    }
    
    /**
     * 更新背景
     */
    fun updateBackground(
        color: Color? = null,
        imageName: String? = null,
        tileName: String? = null
    ) {
        viewModelScope.launch {
            try {
                val page = _currentPage.value ?: return@launch
                // A null color falls back to white. The image and tile are replaced even when
                // null, so passing only a color clears them.
                val updatedPage = page.copy(
                    background = PageBackground(
                        color ?: Color.White,
                        imageName,
                        tileName,
                        null
                    )
                )
                
                // 先保存到存储库，再更新UI状态
                repository.updateCurrentPage(updatedPage)
                // If the repository update throws, the UI state is left unchanged.
                safeUpdateCurrentPage(updatedPage)
                
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "更新背景失败", e)
            }
        }
    }

    suspend fun replaceCroppedBackground(
        context: Context,
        target: BackgroundCropTarget,
        croppedBitmap: Bitmap
    ): Boolean {
        // A target that no longer matches the current document returns false before any file is
        // written.
        if (!target.matches(repository.currentDocument.value)) return false
        // The random suffix gives every crop its own file name, so a new crop never overwrites an
        // image written by an earlier one.
        val imageName = "background_resource_image_${target.pageId}_crop_${UUID.randomUUID()}"
        val imageFile = File(File(context.filesDir, "images"), "$imageName.png")
        // These flags are set by applyCroppedBackground and decide in the finally block whether
        // the written image is kept.
        var imageSaved = false
        var committed = false
        try {
            withContext(Dispatchers.IO) { writeCroppedImage(imageFile, croppedBitmap) }
            // NonCancellable lets the apply step finish once the image is on disk, so the flags
            // reflect what was actually applied.
            withContext(Dispatchers.Main.immediate + NonCancellable) {
                applyCroppedBackground(target, { imageSaved = it }, { committed = it }, imageName)
            }
            return committed
        } finally {
            // 背景未被采用时删除已写入的裁剪图片
            if (!imageSaved && !committed) {
                // NonCancellable lets the cleanup run even when this call was cancelled.
                withContext(Dispatchers.IO + NonCancellable) { deleteCroppedFile(imageFile) }
            }
        }
    }

    companion object

}
