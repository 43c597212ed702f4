/*
 * On invoke, branches on a collaboration flag that is fixed at construction, so later mode changes
 * are not seen. When true, it calls the supplied callback and leaves showFiles untouched;
 * otherwise it sets showFiles to true.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

class ShowFilesOrRequestCollaboration(private val isCollaborationMode: Boolean, private val onCollaborationRequested: () -> Unit, private val showFiles: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        if (isCollaborationMode) {
            onCollaborationRequested()
        } else {
            showFiles.value = true
        }
    }
}
