/*
 * Holds one series within a library, with its total page count and a count of free preview pages.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

data class ResourceSeries(
    val id: String,
    val title: String,
    val subtitle: String,
    val coverImageUrl: String?,
    val manifestName: String,
    val isPro: Boolean,
    val freePreviewPageCount: Int,
    val pageCount: Int,
    val sortOrder: Int,
    val library: ResourceLibrary,
)
