/*
 * Turns a JSON array of image resources into UnifiedImageItem objects and then groups them for
 * display. convertToUnifiedModel first tidies the JSON text, then parses it with the item class
 * that matches the SourceType and maps each entry to the shared model, with its image URL built
 * from the resource_url string plus the item name. After that it decides which items are free or
 * pro within each main group. groupItems takes that output and nests it by main group and then by
 * sub group.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

import android.content.Context
import android.util.Log
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.util.FileUtils
import com.google.gson.Gson

/**
 * 数据转换器，负责处理不同源JSON数据和UnifiedImageItem之间的转换
 */
class ImageDataConverter {
    /**
     * One Gson instance is kept and reused for every conversion this object performs.
     */
    private val gson = Gson()
    
    /**
     * 转换各种类型的JSON数据为统一的UnifiedImageItem列表
     * @param context Android上下文，用于获取资源
     * @param jsonData JSON数据字符串
     * @param sourceType 数据来源类型
     * @param proItemCount 每个主分组中免费项目的数量，其余项目标记为专业版
     * @return 统一格式的项目列表
     */
    fun convertToUnifiedModel(
        context: Context, 
        jsonData: String, 
        sourceType: SourceType,
        proItemCount: Int = 10
    ): List<UnifiedImageItem> {
       // If cleanupJson throws, the raw input is parsed instead, so cleanup is a best effort and
       // never stops the conversion.
       var data= jsonData
        try {
            data = cleanupJson(jsonData)
        } catch (e: Exception) {
        }
        // Any exception in a branch, including a parse failure, makes that source yield an empty
        // list rather than propagate. Only the KID_SKETCHING branch logs the error.
        val baseItems = when(sourceType) {
            SourceType.EMOJI -> {
                try {
                    val items = gson.fromJson(data, Array<EmojiItem>::class.java)
                    // Missing optional strings become empty strings. isPro is set to true here,
                    // but the grouping pass at the end always overwrites it.
                    items.map { item -> 
                        UnifiedImageItem(
                            id = item.id.toString(),
                            name = item.name,
                            imageUrl = "${context.getString(R.string.resource_url)}/${item.name}",
                            mainGroup = item.maingroup,
                            subGroup = item.subgroup,
                            copyright = item.copyright ?: "",
                            isPro = true
                        )
                    }
                } catch (e: Exception) {
                    emptyList()
                }
            }
            SourceType.KID_SKETCHING -> {
                try {
                    val items = gson.fromJson(data, Array<KidSketchingItem>::class.java)
                    // Unlike the other sources, the id comes from FileUtils.generateUUID and not
                    // from the parsed item, so these ids cannot be matched against an id in the
                    // JSON.
                    items.map { item -> 
                        UnifiedImageItem(
                            id = FileUtils.generateUUID(),
                            name = item.name,
                            imageUrl = "${context.getString(R.string.resource_url)}/${item.name}",
                            mainGroup = item.maingroup,
                            subGroup = item.subgroup,
                            copyright = item.copyright ?: "",
                            note = item.note ?: "",
                            englishNote = item.englishnote ?: "",
                            chineseSubGroup = item.chinesesubgroup ?: "",
                            isPro = true
                        )
                    }
                } catch (e: Exception) {
                    Log.e("ImageResourceManager", "Error fetching data: ${e.message}")
                    emptyList()
                }
            }
            SourceType.MATHEMATICS -> {
                try {
                    val items = gson.fromJson(data, Array<MathItem>::class.java)
                    // A missing showBG value becomes false. Only the MATHEMATICS branch sets
                    // showBackground.
                    items.map { item -> 
                        UnifiedImageItem(
                            id = item.id.toString(),
                            name = item.name,
                            imageUrl = "${context.getString(R.string.resource_url)}/${item.name}",
                            mainGroup = item.maingroup,
                            subGroup = item.subgroup,
                            copyright = item.copyright ?: "",
                            note = item.note ?: "",
                            chineseSubGroup = item.chinesesubgroup ?: "",
                            showBackground = item.showBG ?: false,
                            isPro = true
                        )
                    }
                } catch (e: Exception) {
                    emptyList()
                }
            }
            SourceType.CHEMISTRY -> {
                try {
                    val items = gson.fromJson(data, Array<ChemistryItem>::class.java)
                    items.map { item -> 
                        UnifiedImageItem(
                            id = item.id.toString(),
                            name = item.name,
                            imageUrl = "${context.getString(R.string.resource_url)}/${item.name}",
                            mainGroup = item.maingroup,
                            subGroup = item.subgroup,
                            copyright = item.copyright ?: "",
                            note = item.note ?: "",
                            englishNote = item.englishnote ?: "",
                            chineseSubGroup = item.chinesesubgroup ?: "",
                            isPro = true
                        )
                    }
                } catch (e: Exception) {
                    emptyList()
                }
            }
            SourceType.PAPERS -> {
                try {
                    val items = gson.fromJson(data, Array<PaperItem>::class.java)
                    items.map { item -> 
                        UnifiedImageItem(
                            id = item.id.toString(),
                            name = item.name,
                            imageUrl = "${context.getString(R.string.resource_url)}/${item.name}",
                            mainGroup = item.maingroup,
                            subGroup = item.subgroup,
                            copyright = item.copyright ?: "",
                            isPro = true
                        )
                    }
                } catch (e: Exception) {
                    emptyList()
                }
            }
            SourceType.PHYSICS -> {
                try {
                    val items = gson.fromJson(data, Array<PHYSICS>::class.java)
                    items.map { item -> 
                        UnifiedImageItem(
                            id = item.id.toString(),
                            name = item.name,
                            imageUrl = "${context.getString(R.string.resource_url)}/${item.name}",
                            mainGroup = item.maingroup,
                            subGroup = item.subgroup,
                            copyright = item.copyright ?: "",
                            isPro = true
                        )
                    }
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }
        
        // groupBy keeps main groups in first-seen order and keeps item order inside each group, so
        // the result lists items group by group. Within each group, the index decides pro status.
        // For example, with proItemCount 10 and a group of 12 items, indices 0 to 9 are free and
        // 10 and 11 are pro. With 0, every item is pro.
        return baseItems.groupBy { it.mainGroup }
            .flatMap { (mainGroup, items) ->
                items.mapIndexed { index, item ->
                    item.copy(isPro = index >= proItemCount)
                }
            }
    }
    
    /**
     * 将统一的ImageItem按照mainGroup和subGroup分组
     * @param items 统一格式的项目列表
     * @return 分组后的结果
     */
    fun groupItems(items: List<UnifiedImageItem>): List<GroupedImageItems> {
        // Main groups and sub groups keep the order in which they first appear in items, so
        // calling this on convertToUnifiedModel output keeps the free items first within each main
        // group.
        return items.groupBy { it.mainGroup }
            .map { (mainGroup, mainGroupItems) ->
                GroupedImageItems(
                    mainGroup = mainGroup,
                    subGroups = mainGroupItems.groupBy { it.subGroup }
                )
            }
    }

    /**
     * Trailing commas are removed only when a newline directly follows the comma and directly
     * precedes the closing bracket. A case such as ",\n  }" with indentation, or "\r\n" line
     * endings, is left unchanged. An empty value such as "note": , becomes "note": null, so that
     * Gson reads it as null.
     */
    private fun cleanupJson(json: String): String {
        // 移除尾随逗号
        return json.replace(",\n}", "\n}")
            .replace(",\n]", "\n]")
            .replace(Regex("\"([^\"]*?)\":"), "\"$1\":")
            // 修复空值问题
            .replace(Regex(":\\s*,"), ": null,")
    }
}
