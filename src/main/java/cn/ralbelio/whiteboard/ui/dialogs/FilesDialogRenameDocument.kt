/*
 * Renames a document through the view model and silently ignores any exception the rename throws.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

internal suspend fun filesDialogRenameDocument(
    viewModel: WhiteboardViewModel,
    fileId: String,
    newName: String
) {
    try {
        viewModel.renameDocument(fileId, newName)
    } catch (e: Exception) {
    }
}
