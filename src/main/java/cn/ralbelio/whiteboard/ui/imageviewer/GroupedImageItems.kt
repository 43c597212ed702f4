package cn.ralbelio.whiteboard.ui.imageviewer

// 按主分组存放其各子分组对应的图片项
data class GroupedImageItems(
    val mainGroup: String,
    val subGroups: Map<String, List<UnifiedImageItem>>
)
