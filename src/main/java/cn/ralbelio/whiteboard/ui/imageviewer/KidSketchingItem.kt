/*
 * Immutable entry record: a numeric id, a name and two group labels, plus nullable optional texts.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

data class KidSketchingItem(
    val id: Int,
    val name: String,
    val subgroup: String,
    val maingroup: String,
    val copyright: String?,
    val note: String?,
    val englishnote: String?,
    val chinesesubgroup: String?
)
