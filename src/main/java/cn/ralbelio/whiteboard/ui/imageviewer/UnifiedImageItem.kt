package cn.ralbelio.whiteboard.ui.imageviewer

/**
 * id is a String, unlike the Int ids of the per-source item classes.
 */
data class UnifiedImageItem(
    val id: String,
    val name: String,
    val imageUrl: String,
    val mainGroup: String,
    val subGroup: String,
    val copyright: String,
    val note: String = "",
    val englishNote: String = "",
    val chineseSubGroup: String = "",
    val showBackground: Boolean = false,
    val isPro: Boolean = false,
)
