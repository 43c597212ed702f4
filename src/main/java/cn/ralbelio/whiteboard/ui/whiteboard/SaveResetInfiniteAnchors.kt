/*
 * Persists a document whose infinite-canvas anchors were cleared, through the view model's
 * repository.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.data.model.WhiteboardDocument

internal suspend fun saveResetInfiniteAnchors(
    model: WhiteboardViewModel,
    updatedDocument: WhiteboardDocument
) {
    model.repository.saveDocument(updatedDocument)
}
