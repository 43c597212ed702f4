/*
 * Holds one page of a series, with optional image and file details and an integer sort position.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

data class ResourcePage(
    val id: String,
    val title: String,
    val body: String,
    val imageUrl: String?,
    val fileUrl: String?,
    val fileName: String?,
    val fileType: String?,
    val pageCount: Int?,
    val sortOrder: Int,
    val isPro: Boolean,
    val series: ResourceSeries,
)
