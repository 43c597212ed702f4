/*
 * Maps a grid index to its item's key using the captured items list.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

private class SubGroupKeyAt(
    private val key: (UnifiedImageItem) -> Any?,
    private val items: List<UnifiedImageItem>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
