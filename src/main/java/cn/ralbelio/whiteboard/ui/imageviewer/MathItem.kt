/*
 * Immutable entry record with an id, a name, group labels, nullable texts and a nullable showBG
 * flag.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

data class MathItem(
    val id: Int,
    val name: String,
    val subgroup: String,
    val maingroup: String,
    val copyright: String?,
    val note: String?,
    val showBG: Boolean?,
    val chinesesubgroup: String?
)
