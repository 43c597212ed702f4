/*
 * Holds one whiteboard document's metadata as an immutable value: identity, title, timestamps,
 * tags, optional infinite-canvas anchors, bounds and bookmarks, and PDF import source fields.
 */
package cn.ralbelio.whiteboard.data.model

/**
 * Each timestamp default calls System.currentTimeMillis() separately, so the two timestamps can
 * differ by a millisecond; bookmarks and recent anchors can be null, which is distinct from empty,
 * unlike tags.
 */
data class DocumentMetadata(
    val id: String,
    val title: String,
    val description: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val modifiedAt: Long = System.currentTimeMillis(),
    val thumbnailPath: String? = null,
    val tags: List<String> = emptyList(),
    val isInfiniteCanvas: Boolean = false,
    val bookmarks: List<CanvasBookmark>? = null,
    val firstStrokeAnchor: InfiniteCanvasAnchor? = null,
    val likelyContentAnchor: InfiniteCanvasAnchor? = null,
    val lastStrokeAnchor: InfiniteCanvasAnchor? = null,
    val infiniteContentBounds: InfiniteCanvasBounds? = null,
    val infiniteRecentStrokeAnchors: List<InfiniteCanvasAnchor>? = null,
    val refFileName: String? = null,
    val pdfImportSourceKey: String? = null,
    val pdfImportSourceTitle: String? = null,
    val pdfImportSourceUrl: String? = null,
)
