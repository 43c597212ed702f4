/*
 * Image changes in collaboration: upsert, commit or removal of one image by id, or replacement of
 * the whole image list.
 */
package cn.ralbelio.whiteboard.realtime

import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState

sealed class CollaborationImageEvent {
    data class Upsert(val state: ImageEditorState) : CollaborationImageEvent()
    data class Commit(val state: ImageEditorState) : CollaborationImageEvent()
    data class Remove(val id: String) : CollaborationImageEvent()
    data class Replace(val states: List<ImageEditorState>) : CollaborationImageEvent()
}
