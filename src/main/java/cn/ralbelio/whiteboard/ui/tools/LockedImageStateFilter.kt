/*
 * Predicate that is true only for image states whose id is absent from the given id set.
 */
package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState

private class LockedImageStateFilter(private val incomingIds: Set<String>) :
    (ImageEditorState) -> Boolean {
        override fun invoke(state: ImageEditorState): Boolean = state.id !in incomingIds
    }
