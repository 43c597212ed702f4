/*
 * Holds the lazily built tool list and lookups over it, plus conversion of drawable resource IDs
 * into bitmaps. The list is built from ToolListProvider() on first access. getToolByType returns
 * the first tool whose type matches, and getToolsByTypes maps types through it. categoryOrder sets
 * the order in which categories are shown.
 */
package cn.ralbelio.whiteboard.ui.tools.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource

/**
 * 工具提供者
 * 提供预设的工具列表和工具查询功能
 */
object ToolProvider {
    /** 工具列表（懒加载） */
    val toolList: List<Tool> by lazy { ToolListProvider() }

    /**
     * 分类标题顺序（显示顺序）
     */
    val categoryOrder: List<ToolCategory> = listOf(
        ToolCategory.Import,
        ToolCategory.DrawingShapeLine,
        ToolCategory.DrawingShape2D,
        ToolCategory.DrawingShape3D,
        ToolCategory.PenType,
        ToolCategory.SwitchBG,
        ToolCategory.ColorBG,
        ToolCategory.TileBG,
        ToolCategory.ImageBG,
        ToolCategory.ThemeResource,
        ToolCategory.Function,
        ToolCategory.Setting,
    )

    /**
     * 根据工具类型获取内置工具
     */
    fun getToolByType(type: ToolType): Tool? = toolList.find { it.type == type }


    /**
     * 获取指定分类的所有工具
     */
    fun getToolsByCategory(category: ToolCategory): List<Tool> = toolList.filter { it.category == category }


        /**
     * 获取指定工具类型列表对应的工具列表（找不到的类型会被忽略）
     * @param types 工具类型列表
     * @return 工具列表
     */
    fun getToolsByTypes(types: List<ToolType>): List<Tool> {
        // Output keeps the input order and repeats duplicates; types with no tool are dropped, so
        // [Pen, Pen, T] with no tool for T gives two Pen tools.
        return types.mapNotNull { type -> getToolByType(type) }
    }

    /**
     * 将 Android 资源 ID 转换为 ImageBitmap
     */
    fun getImageBitmap(context: Context, resId: Int): ImageBitmap {
        // Gives Compose an ImageBitmap; getBitmap decodes the same resource into a platform Bitmap
        // instead.
        return ImageBitmap.imageResource(context.resources, resId)
    }

    /**
     * 将 Android 资源 ID 转换为 Android Bitmap
     */
    fun getBitmap(context: Context, resId: Int): Bitmap {
        // Decodes the resource again on each call; nothing is cached here.
        return BitmapFactory.decodeResource(context.resources, resId)
    }
}
