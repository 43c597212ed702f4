package cn.ralbelio.whiteboard.ui.imageviewer

data class ChemistryItem(
    val id: Int,
    val name: String,
    val subgroup: String, // 子分组
    val maingroup: String, // 主分组
    val copyright: String?,
    val note: String?,
    val englishnote: String?,
    val chinesesubgroup: String?
)
