package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.model.DocumentMetadata
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.model.WhiteboardPage
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.util.BitmapUtils
import cn.ralbelio.whiteboard.util.DisplayUtils
import cn.ralbelio.whiteboard.util.FileUtils
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WhiteboardViewModel(
    private val repository: WhiteboardRepository
) : ViewModel() {

    companion object

    private var _backgroundViewModel: BackgroundViewModel? = null

    private var _latestDocument: WhiteboardDocument? = null

    /**
     * 将扫描得到的图片作为背景页导入，返回成功导入的页数
     */
    suspend fun importScannedBackgroundPages(context: Context, imageUris: List<Uri>): Int {
        if (imageUris.isEmpty()) {
            return 0
        }
        // Decoding, file writes and repository saves run off the main thread.
        return withContext(Dispatchers.IO) {
            try {
                if (_backgroundViewModel == null) {
                    _backgroundViewModel = BackgroundViewModel()
                }
                _backgroundViewModel?.initPersistenceManager(context)

                // Falls back to the last document this class imported when the repository holds
                // none.
                val baseDocument = repository.currentDocument.value ?: _latestDocument
                val isInfiniteCanvas = baseDocument?.metadata?.isInfiniteCanvas == true
                val currentIndex = baseDocument?.currentPageIndex ?: 0
                val screenSize = DisplayUtils.getScreenSize(context)
                val currentPage = baseDocument?.pages?.getOrNull(currentIndex)
                // 无限画布或没有当前页时使用屏幕尺寸
                val pageWidth = if (!isInfiniteCanvas && currentPage != null) currentPage.width else screenSize.width
                val pageHeight = if (!isInfiniteCanvas && currentPage != null) currentPage.height else screenSize.height

                val newPages = mutableListOf<WhiteboardPage>()
                for (uri in imageUris) {
                    // Images that fail to decode are skipped, so the returned count covers only
                    // pages actually saved.
                    val bitmap = decodeScannedBitmap(context, uri) ?: continue
                    val compressedBitmap = BitmapUtils.compressBitmap(bitmap, 2048, 2048, 95)
                    val pageId = FileUtils.generateUUID()
                    val backgroundId = "background_resource_image_$pageId"
                    val saved = _backgroundViewModel?.saveBitmapToFile(context, compressedBitmap, backgroundId) ?: false
                    if (saved) {
                        newPages.add(
                            WhiteboardPage(pageId, pageWidth, pageHeight, PageBackground(Color.White, backgroundId, null))
                        )
                    }
                    // The compressed copy is freed whether or not saving succeeded.
                    if (!compressedBitmap.isRecycled) {
                        compressedBitmap.recycle()
                    }
                }

                // When nothing was saved, no document is created or changed.
                if (newPages.isEmpty()) {
                    return@withContext 0
                }

                // Scans are added to the open document only when it is paged. An infinite canvas,
                // or no document at all, gets a new paged document instead.
                val document = if (!isInfiniteCanvas && baseDocument != null) {
                    // 插入到当前页之后
                    val insertIndex = (baseDocument.currentPageIndex + 1).coerceIn(0, baseDocument.pages.size)
                    val updatedPages = baseDocument.pages.toMutableList()
                    updatedPages.addAll(insertIndex, newPages)
                    baseDocument.copy(pages = updatedPages, currentPageIndex = insertIndex)
                } else {
                    val documentId = FileUtils.generateUUID()
                    val currentTime = System.currentTimeMillis()
                    val currentDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    val documentName = context.getString(R.string.scanner_document_title, currentDate)
                    WhiteboardDocument(
                        id = documentId,
                        metadata = DocumentMetadata(
                            id = documentId,
                            name = documentName,
                            createdAt = currentTime,
                            updatedAt = currentTime,
                            isInfiniteCanvas = false
                        ),
                        pages = newPages,
                        currentPageIndex = 0
                    )
                }

                // Reloading after the save makes the repository's current document the one just
                // written.
                repository.saveDocument(document)
                repository.loadDocument(document.id)
                _latestDocument = repository.currentDocument.value ?: document
                refreshFilesList()
                newPages.size
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "导入扫描背景页面失败: ${e.message}", e)
                0
            } finally {
                // 删除扫描产生的临时文件
                for (uri in imageUris) {
                    if (uri.scheme == ContentResolver.SCHEME_FILE) {
                        uri.path?.let { File(it).delete() }
                    }
                }
            }
        }
    }

    private fun decodeScannedBitmap(context: Context, uri: Uri): Bitmap? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = if (uri.scheme == ContentResolver.SCHEME_FILE) {
                    // A file URI without a path yields null, and that image is skipped.
                    ImageDecoder.createSource(File(uri.path ?: return null))
                } else {
                    ImageDecoder.createSource(context.contentResolver, uri)
                }
                ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.isMutableRequired = true
                }
            } else if (uri.scheme == ContentResolver.SCHEME_FILE) {
                BitmapFactory.decodeFile(uri.path ?: return null)
            } else {
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
            }
        } catch (e: Exception) {
            Log.e("WhiteboardViewModel", "解码扫描图片失败: ${e.message}", e)
            null
        }
    }

    /**
     * 删除当前页面
     */
    fun deleteCurrentPage() {
        viewModelScope.launch {
            try {
                // 检查是否可以删除页面
                val currentDocument = _latestDocument
                // The last remaining page is never deleted. The check uses _latestDocument, not
                // the repository's current document.
                if (currentDocument == null || currentDocument.pages.size <= 1) {
                    Log.w("WhiteboardViewModel", "删除当前页面: 无法删除，文档为空或只有一页")
                    return@launch
                }
                
                Log.d("WhiteboardViewModel", "删除当前页面: 当前页面索引${currentDocument.currentPageIndex}, 总页数${currentDocument.pages.size}")
                
                // 调用repository删除页面
                repository.deleteCurrentPage()
            } catch (e: Exception) {
                Log.e("WhiteboardViewModel", "删除当前页面异常: ${e.message}", e)
            }
        }
    }
}
