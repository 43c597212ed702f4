/*
 * Immutable entry record: an id, a name, group labels, a nullable isPro flag and nullable note
 * texts.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

data class PaperItem(
    val id: Int,
    val name: String,
    val isPro: Boolean?,
    val subgroup: String,
    val maingroup: String,
    val copyright: String?,
    val note: String?,
    val englishnote: String?,
    val chinesesubgroup: String?
)
