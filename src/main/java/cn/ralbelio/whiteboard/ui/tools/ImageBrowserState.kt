package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.imageviewer.SourceType

/**
 * 图片浏览器模式状态
 */
data class ImageBrowserState(
    // 是否显示图片浏览器
    val isVisible: Boolean = false,
    // 资源来源类型，默认 EMOJI（表情包）
    val sourceType: SourceType = SourceType.EMOJI
)
