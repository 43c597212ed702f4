/*
 * Loads a document by its file id through the view model. onDismiss runs only after the load
 * succeeds; exceptions are swallowed and the dialog stays open.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

internal suspend fun filesDialogLoadDocument(
    viewModel: WhiteboardViewModel,
    file: WhiteboardFile,
    context: android.content.Context,
    onDismiss: () -> Unit
) {
    try {
        viewModel.loadDocument(file.id, context)
        onDismiss()
    } catch (e: Exception) {
    }
}
