/*
 * Holds the current page background as observable state: a colour, a full background image, a tile
 * image, a loading flag, an error message and a toolbar classification. loadBackgroundResources
 * reads a PageBackground and sets the colour. It then sets the background image, either from a
 * stored file or by rendering a referenced PDF page, and then the tile image. Bitmap reads and
 * writes go through a lazily created PersistenceManager on the IO dispatcher, so callers need not
 * initialise it first. ToolbarBackground turns a PageBackground into an IMAGE, TILE or COLOR kind
 * for the toolbar.
 */
package cn.ralbelio.whiteboard.ui.background

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import cn.ralbelio.whiteboard.util.PdfResourceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 背景渲染ViewModel
 *
 * 负责加载和管理笔记页面的背景资源（背景色、背景图片、平铺图片）
 */
class BackgroundViewModel : ViewModel() {

    // 持久化管理器（需要Context，延迟初始化）
    private var persistenceManager: PersistenceManager? = null

    // 当前背景颜色
    private val _backgroundColor = MutableStateFlow(Color.White)
    val backgroundColor: StateFlow<Color> = _backgroundColor.asStateFlow()

    // 当前背景图片
    private val _backgroundImage = MutableStateFlow<ImageBitmap?>(null)
    val backgroundImage: StateFlow<ImageBitmap?> = _backgroundImage.asStateFlow()

    // 当前平铺图片
    private val _tileImage = MutableStateFlow<ImageBitmap?>(null)
    val tileImage: StateFlow<ImageBitmap?> = _tileImage.asStateFlow()

    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 加载错误
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // 工具栏当前背景（随页面背景加载更新）
    private val _toolbarBackground = MutableStateFlow(ToolbarBackground.from(PageBackground()))
    val toolbarBackground: StateFlow<ToolbarBackground> = _toolbarBackground.asStateFlow()

    /**
     * 初始化持久化管理器
     */
    fun initPersistenceManager(context: Context) {
        // Only the first context creates the manager; later calls with another context keep the
        // existing instance.
        if (persistenceManager == null) {
            persistenceManager = PersistenceManager(context)
        }
    }

    /**
     * 加载页面背景资源
     *
     * @param context Android Context
     * @param pageBackground 页面背景数据
     */
    suspend fun loadBackgroundResources(
        context: Context,
        pageBackground: PageBackground?
    ) {
        // Passes null for both the document id and the file name, so the PDF fallback never runs
        // and a background without imageName ends with no image.
        loadBackgroundResources(context, null, null, pageBackground)
    }

    /**
     * 加载页面背景资源（可选使用引用的PDF页面作为背景图片）
     */
    suspend fun loadBackgroundResources(
        context: Context,
        documentId: String?,
        refFileName: String?,
        pageBackground: PageBackground?
    ) {
        _isLoading.value = true
        _error.value = null
        // Set before the try, so the toolbar reflects the requested background even when loading
        // throws; a null background becomes a default PageBackground.
        setToolbarBackground(pageBackground ?: PageBackground())

        try {
            if (pageBackground != null) {
                // 设置背景颜色
                _backgroundColor.value = pageBackground.color

                // 加载背景图片
                if (!pageBackground.imageName.isNullOrEmpty()) {
                    // A missing or unreadable file makes loadPageBitmap return null, which clears
                    // any earlier image rather than keeping it.
                    val bitmap = loadPageBitmap(context, pageBackground.imageName)
                    _backgroundImage.value = bitmap?.asImageBitmap()
                } else {
                    // 没有背景图片时，渲染引用的PDF页面
                    val refIdx = pageBackground.refPageIndex
                    // All three must hold: refPageIndex 0 with a document id but an empty
                    // refFileName still falls through to clearing the image.
                    if (refIdx != null && !documentId.isNullOrEmpty() && !refFileName.isNullOrEmpty()) {
                        val bitmap = PdfResourceManager.renderPdfPage(
                            context, documentId, refFileName, refIdx, true
                        )
                        _backgroundImage.value = bitmap?.asImageBitmap()
                    } else {
                        _backgroundImage.value = null
                    }
                }

                // 加载平铺图片
                if (!pageBackground.tileName.isNullOrEmpty()) {
                    val bitmap = loadPageBitmap(context, pageBackground.tileName)
                    _tileImage.value = bitmap?.asImageBitmap()
                } else {
                    _tileImage.value = null
                }
            } else {
                // 清除背景
                _backgroundColor.value = Color.White
                _backgroundImage.value = null
                _tileImage.value = null
            }
        } catch (e: Exception) {
            // Flows already set before the exception keep their new values; an exception with a
            // null message leaves error at null.
            _error.value = e.message
        } finally {
            // Runs on success, on failure and on coroutine cancellation, so isLoading is always
            // reset.
            _isLoading.value = false
        }
    }

    /**
     * 设置工具栏当前背景
     */
    fun setToolbarBackground(background: PageBackground) {
        _toolbarBackground.value = ToolbarBackground.from(background)
    }

    /**
     * 设置背景颜色
     */
    fun setBackgroundColor(color: Color) {
        _backgroundColor.value = color
    }

    /**
     * 设置背景图片
     */
    fun setBackgroundImage(image: ImageBitmap?) {
        _backgroundImage.value = image
    }

    /**
     * 设置平铺图片
     */
    fun setTileImage(image: ImageBitmap?) {
        _tileImage.value = image
    }

    /**
     * 清除所有背景
     */
    fun clearBackground() {
        _backgroundColor.value = Color.White
        _backgroundImage.value = null
        _tileImage.value = null
    }

    /**
     * 保存位图到文件
     */
    suspend fun saveBitmapToFile(context: Context, bitmap: Bitmap, fileName: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                initPersistenceManager(context)
                // Returns what saveImage reports, and any exception becomes false.
                persistenceManager!!.saveImage(bitmap, fileName)
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * 从文件加载位图
     */
    suspend fun loadPageBitmap(context: Context, fileName: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                initPersistenceManager(context)
                // Checks existence first so a missing file gives null; read exceptions also give
                // null, so callers see both cases alike.
                if (persistenceManager!!.fileExists(fileName, PersistenceManager.FileType.IMAGE)) {
                    persistenceManager!!.loadImage(fileName)
                } else null
            } catch (e: Exception) {
                null
            }
        }
    }
}

/**
 * 工具栏背景及其种类：有图片名为 IMAGE，其次有平铺图为 TILE，否则为 COLOR。
 */
data class ToolbarBackground(
    val type: Type,
    val background: PageBackground
) {
    enum class Type { COLOR, TILE, IMAGE }

    companion object {
        /**
         * The image name wins over the tile name. With imageName "a" and tileName "b" the kind is
         * IMAGE, and with only tileName set it is TILE. When both are null or empty it is COLOR.
         */
        fun from(background: PageBackground): ToolbarBackground = ToolbarBackground(
            type = when {
                !background.imageName.isNullOrEmpty() -> Type.IMAGE
                !background.tileName.isNullOrEmpty() -> Type.TILE
                else -> Type.COLOR
            },
            background = background
        )
    }
}
