/*
 * Pairs a template's String id with its createdAt Long value.
 */
package cn.ralbelio.whiteboard.ui.background

data class CustomBackgroundTemplate(
    val id: String,
    val createdAt: Long,
)
