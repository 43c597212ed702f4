package cn.ralbelio.whiteboard.ui.imageviewer

/**
 * One entry of the physics index JSON (imageresource_physics.json).
 */
data class PHYSICS(
    val id: Int,
    val name: String,
    val subgroup: String, // 子分组
    val maingroup: String, // 主分组
    val copyright: String?
)
