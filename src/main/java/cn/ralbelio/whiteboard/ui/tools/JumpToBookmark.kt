/*
 * Chooses where a bookmark jump lands, passes the result to the jump callback, then hides the
 * bookmark list.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

import cn.ralbelio.whiteboard.data.model.BookmarkSystemType
import cn.ralbelio.whiteboard.data.model.CanvasBookmark
import cn.ralbelio.whiteboard.data.model.InfiniteCanvasAnchor

internal class JumpToBookmark(
    private val recentStrokeAnchors: List<InfiniteCanvasAnchor>,
    private val onJumpToBookmark: (CanvasBookmark) -> Unit,
    private val showBookmarks: MutableState<Boolean>,
) : (CanvasBookmark) -> Unit {
    override fun invoke(bookmark: CanvasBookmark) {
        // "Likely content" bookmarks jump to a random recent stroke instead of their stored position
        val target = if (
            bookmark.systemType == BookmarkSystemType.LIKELY_CONTENT &&
            recentStrokeAnchors.isNotEmpty()
        ) {
            // The isNotEmpty check keeps random() from throwing on an empty list. With three
            // anchors, each has a one-in-three chance on every jump, so repeated jumps can land in
            // different places.
            val anchor = recentStrokeAnchors.random()
            bookmark.copy(
                createdAt = anchor.updatedAt,
                worldX = anchor.worldX,
                worldY = anchor.worldY,
            )
        } else {
            bookmark
        }
        // The callback receives the chosen target before the bookmark list is hidden.
        onJumpToBookmark(target)
        showBookmarks.value = false
    }
}
