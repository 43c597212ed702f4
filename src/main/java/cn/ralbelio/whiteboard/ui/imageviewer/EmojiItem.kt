package cn.ralbelio.whiteboard.ui.imageviewer

data class EmojiItem(
    val id: Int,
    val name: String,
    val subgroup: String, // 子分组
    val maingroup: String, // 主分组
    val copyright: String?
)
