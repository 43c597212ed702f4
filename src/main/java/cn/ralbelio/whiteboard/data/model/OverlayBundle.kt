/*
 * Groups text and image overlay lists under a version number; with no arguments it is version 1
 * with both lists empty.
 */
package cn.ralbelio.whiteboard.data.model

data class OverlayBundle(
    val version: Int = 1,
    val texts: List<TextOverlayPersisted> = emptyList(),
    val images: List<ImageOverlayPersisted> = emptyList(),
)
