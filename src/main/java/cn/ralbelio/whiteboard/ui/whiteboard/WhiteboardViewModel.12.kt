package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.Toast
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
import cn.ralbelio.whiteboard.ui.dialogs.WhiteboardFile
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

class WhiteboardViewModel : ViewModel() {

    companion object {
        private const val DEBUG_TAG = "WhiteboardViewModel"
    }

    // 仓库实例
    private lateinit var repository: WhiteboardRepository

    // 背景图相关
    private var _backgroundViewModel: BackgroundViewModel? = null

    // 文件列表
    private lateinit var files: StateFlow<List<WhiteboardFile>>

    fun importOldImagesAsNewDocument(context: Context) {
        // Decoding and file writes run on IO; every Toast switches to Main.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val oldVersionImages = getOldVersionImages(context)
                if (oldVersionImages.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "没有找到旧版图片", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                // 生成新文档ID和标题
                val documentId = UUID.randomUUID().toString()
                // The title carries the import time to the minute.
                val title = context.getString(R.string.imported_old_whiteboard_title, LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))

                val pages = mutableListOf<WhiteboardPage>()

                // 确保BackgroundViewModel已初始化
                if (_backgroundViewModel == null) {
                    _backgroundViewModel = BackgroundViewModel()
                    _backgroundViewModel?.initPersistenceManager(context)
                }

                for (imageFile in oldVersionImages) {
                    val pageId = UUID.randomUUID().toString()

                    // 1. 获取图片尺寸
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // With inJustDecodeBounds set, this pass reads only the size into options and
                    // allocates no pixels; an unreadable file leaves outWidth and outHeight at -1.
                    BitmapFactory.decodeFile(imageFile.absolutePath, options)
                    val originalWidth = options.outWidth.toFloat()
                    val originalHeight = options.outHeight.toFloat()

                    // 2. 加载Bitmap
                    val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                    // A file that fails to decode yields no page and is not counted.
                    if (bitmap != null) {
                        // 3. 保存为标准格式 (PNG)
                        val newImagePath = "background_resource_image_${pageId}.png"
                        // A missing BackgroundViewModel counts as a failed save.
                        val success = _backgroundViewModel?.saveBitmapToFile(context, bitmap, newImagePath) ?: false

                        if (success) {
                            // 4. 创建页面对象
                            pages.add(
                                WhiteboardPage(
                                    id = pageId,
                                    width = originalWidth,
                                    height = originalHeight,
                                    background = PageBackground(
                                        Color.White,
                                        newImagePath,
                                        null
                                    )
                                )
                            )
                        } else {
                            Log.e(DEBUG_TAG, "保存背景图片失败: $newImagePath")
                        }
                        // Pixel memory is freed after each image, whether or not the save worked,
                        // so a long list does not pile up bitmaps.
                        bitmap.recycle()
                    }
                }

                // When no image could be saved, no empty document is created and the old files
                // stay.
                if (pages.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "没有可导入的图片", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                // 5. 创建并保存新文档
                val metadata = DocumentMetadata(
                    id = documentId,
                    title = title,
                    createdAt = System.currentTimeMillis(),
                    modifiedAt = System.currentTimeMillis()
                )
                val newDocument = WhiteboardDocument(
                    documentId,
                    metadata,
                    pages,
                    0
                )

                repository.saveDocument(newDocument)

                // 6. 加载新文档并刷新列表
                repository.loadDocument(documentId)
                loadAllFiles()

                // 7. 清理旧文件
                var deletedCount = 0
                // Old files are removed only after saveDocument has returned, so any exception
                // before this point leaves all of them on disk.
                for (imageFile in oldVersionImages) {
                    if (imageFile.delete()) {
                        deletedCount++
                    }
                }

                // 8. 通知用户
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        context,
                        "已导入 ${pages.size} 页，删除 $deletedCount 个旧文件",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } catch (e: Exception) {
                // The catch covers the whole import; a null message shows as "null".
                Log.e(DEBUG_TAG, "导入旧版图片异常: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun getOldVersionImages(context: Context): List<File> {
        return try {
            // Only regular files whose names start with "result_" count; a null listing becomes an
            // empty list.
            context.filesDir.listFiles { file ->
                file.isFile && file.name.startsWith("result_")
            }?.toList() ?: emptyList()
        } catch (e: Exception) {
            Log.e(DEBUG_TAG, "获取旧版图片异常: ${e.message}", e)
            emptyList()
        }
    }

    fun saveCurrentCanvasState() {}

    enum class ExportFormat {
        PDF,
        PNG,
        JPEG
    }
}
