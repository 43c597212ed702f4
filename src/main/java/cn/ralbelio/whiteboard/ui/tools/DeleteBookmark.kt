/*
 * Removes a bookmark by passing only its id to the view model; the rest of the bookmark is not
 * used.
 */
package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.data.model.CanvasBookmark
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

internal class DeleteBookmark(
    private val whiteboardViewModel: WhiteboardViewModel,
) : (CanvasBookmark) -> Unit {
    override fun invoke(bookmark: CanvasBookmark) { whiteboardViewModel.deleteBookmark(bookmark.id) }
}
