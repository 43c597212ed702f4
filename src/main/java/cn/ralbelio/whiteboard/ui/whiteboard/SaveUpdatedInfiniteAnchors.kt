/*
 * Persists a document carrying updated infinite-canvas anchors, through the view model's
 * repository.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.data.model.WhiteboardDocument

internal suspend fun saveUpdatedInfiniteAnchors(
    model: WhiteboardViewModel,
    updatedDocument: WhiteboardDocument
) {
    model.repository.saveDocument(updatedDocument)
}
