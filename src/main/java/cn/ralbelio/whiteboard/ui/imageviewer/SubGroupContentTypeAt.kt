/*
 * Maps a grid index to its item's content type using the captured items list.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

private class SubGroupContentTypeAt(
    private val contentType: (UnifiedImageItem) -> Any?,
    private val items: List<UnifiedImageItem>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
