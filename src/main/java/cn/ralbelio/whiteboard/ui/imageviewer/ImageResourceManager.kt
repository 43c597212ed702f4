/*
 * Supplies image catalogs for each SourceType and downloads the images they list, keeping local
 * copies of both through PersistenceManager. getImageItems reads the saved catalog JSON when it
 * exists, unless a refresh is forced. Otherwise fetchAndSaveData downloads the catalog and
 * converts it with the converter. It falls back to loadLocalData when the result is empty or
 * anything throws. loadImage follows a similar cache-first path for single bitmaps.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import cn.ralbelio.whiteboard.util.DisplayUtils
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片资源管理器
 * 负责统一获取和管理所有来源的图片资源
 */
class ImageResourceManager(
    private val context: Context,
    private val converter: ImageDataConverter
) {
    // 初始化持久化管理器
    private val persistenceManager = PersistenceManager(context)

    // 资源URL基础地址
    private val redourceURL = context.getString(R.string.resource_url)

    // 资源URL映射
    private val resourceUrls = mapOf(
        SourceType.EMOJI to "$redourceURL/resource/emojsv2.json",
        SourceType.KID_SKETCHING to "$redourceURL/resource/emojs_forkid.json",
        SourceType.MATHEMATICS to "$redourceURL/resource/imageresource_mathematics.json",
        SourceType.CHEMISTRY to "$redourceURL/resource/imageresource_chemistry.json",
        SourceType.PHYSICS to "$redourceURL/resource/imageresource_physics.json",
        SourceType.PAPERS to "$redourceURL" + if (DisplayUtils.isCompactWidth(context)) {
            "/resource/imageresource_paperformat_iphone.json"
        } else {
            "/resource/imageresource_paperformat_ipad.json"
        }
    )

    // 文件名映射
    private val resourceFileNames = mapOf(
        SourceType.EMOJI to "emoji",
        SourceType.KID_SKETCHING to "kidsketching",
        SourceType.MATHEMATICS to "mathematics",
        SourceType.CHEMISTRY to "chemistry",
        SourceType.PAPERS to "paperformat",
        SourceType.PHYSICS to "physics"
    )

    // "专业版"项目数量映射
    private val proItemCounts = mapOf(
        SourceType.EMOJI to 50,
        SourceType.KID_SKETCHING to 10,
        SourceType.MATHEMATICS to 10,
        SourceType.CHEMISTRY to 10,
        SourceType.PAPERS to 6,
        SourceType.PHYSICS to 10
    )

    /**
     * 获取指定来源的图片项目
     * @param sourceType 图片来源类型
     * @param forceRefresh 是否强制从网络刷新
     * @return 统一模型的图片项目列表
     */
    suspend fun getImageItems(
        sourceType: SourceType,
        forceRefresh: Boolean = false
    ): List<UnifiedImageItem> {
        // A source type missing from the file-name map yields an empty list without touching disk
        // or network.
        val fileName = resourceFileNames[sourceType] ?: return emptyList()

        // 1. 如果不强制刷新，先尝试加载本地数据
        if (!forceRefresh && persistenceManager.fileExists(fileName, PersistenceManager.FileType.JSON)) {
            // Only the file's existence is checked, so a saved file that fails to load or convert
            // returns an empty list here with no network retry.
            return loadLocalData(sourceType)
        }

        // 2. 如果没有本地数据或强制刷新，则从网络获取
        return fetchAndSaveData(sourceType)
    }

    /**
     * 从网络获取数据并保存到本地
     */
    private suspend fun fetchAndSaveData(sourceType: SourceType): List<UnifiedImageItem> {
        val url = resourceUrls[sourceType] ?: return emptyList()
        val fileName = resourceFileNames[sourceType] ?: return emptyList()

        return try {
            // 使用IO线程进行网络操作
            val jsonData = withContext(Dispatchers.IO) {
                // The URL combines the resource_url string with the category's path. For PAPERS,
                // the path depends on whether the display is compact-width.
                URL(url).openConnection().apply {
                    // These are milliseconds: 5 s to connect and 10 s between reads. A timeout
                    // throws and lands in the catch, which serves the saved copy.
                    connectTimeout = 5000
                    readTimeout = 10000
                }.getInputStream().bufferedReader(Charsets.UTF_8).use {
                    it.readText()
                }
            }

            // 转换数据
            val imageItems = converter.convertToUnifiedModel(
                context,
                jsonData,
                sourceType,
                proItemCounts[sourceType] ?: 10
            )

            // 保存到本地
            if (imageItems.isNotEmpty()) {
                // The raw text is saved only after it converts to at least one item, so an
                // unusable response never overwrites a good saved catalog.
                persistenceManager.saveAsJson(jsonData, fileName)
            }

            // The converter turns an unusable response into an empty list, which shows the saved
            // copy instead.
            imageItems.ifEmpty { loadLocalData(sourceType) }
        } catch (e: Exception) {
            // 出错时尝试加载本地数据
            loadLocalData(sourceType)
        }
    }

    /**
     * 从本地文件加载数据
     */
    private suspend fun loadLocalData(sourceType: SourceType): List<UnifiedImageItem> {
        val fileName = resourceFileNames[sourceType] ?: return emptyList()

        // Every failure path returns an empty list, so callers cannot tell a missing catalog from
        // a corrupt one.
        return try {
            // 加载本地JSON文件
            val jsonData = persistenceManager.loadFromJson(fileName, String::class)

            // A null load is treated the same as having no saved data.
            if (jsonData != null) {
                converter.convertToUnifiedModel(
                    context,
                    jsonData,
                    sourceType,
                    proItemCounts[sourceType] ?: 1
                )
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 获取指定项目的实际图片
     */
    suspend fun loadImage(item: UnifiedImageItem): Bitmap? {
        // 生成图片缓存键
        val cacheKey = "img_${item.name.replace(".", "_")}"

        // 1. 先尝试从缓存加载图片
        val cachedBitmap = persistenceManager.loadImage(cacheKey)
        // A cache hit skips the network entirely, even if the remote image has since changed.
        if (cachedBitmap != null) {
            return cachedBitmap
        }

        // 2. 缓存中没有则从网络下载
        return try {
            // 使用IO线程进行网络操作
            val bitmap = withContext(Dispatchers.IO) {
                // These use the same timeouts as the catalog download. Any failure, including a
                // malformed imageUrl, is caught below and yields null.
                URL(item.imageUrl).openConnection().apply {
                    connectTimeout = 5000
                    readTimeout = 10000
                }.getInputStream().use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }
            }

            // 保存到缓存
            bitmap?.let {
                // The image is stored under the key derived from its name. For example, "cat.png"
                // becomes "img_cat_png", so the next call for that item returns from the cache
                // check above.
                persistenceManager.saveImage(it, cacheKey)
            }

            // BitmapFactory.decodeStream returns null for data it cannot decode. That null is
            // returned without caching, so a later call tries the download again.
            bitmap
        } catch (e: Exception) {
            // Download and decode failures are not reported. The caller receives null, just as for
            // undecodable data.
            null
        }
    }
}
