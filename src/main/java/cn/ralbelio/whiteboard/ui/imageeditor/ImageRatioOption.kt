/*
 * Pairs a display label with a numeric ratio value.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

internal data class ImageRatioOption(
    val label: String,
    val value: Float,
)
