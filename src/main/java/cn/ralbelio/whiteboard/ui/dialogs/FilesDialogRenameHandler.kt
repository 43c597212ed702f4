/*
 * Rename callback taking a file id and a new name. It launches filesDialogRenameDocument in the
 * given scope, so the caller returns at once and any failure is swallowed inside that coroutine.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FilesDialogRenameHandler(
    private val coroutineScope: CoroutineScope,
    private val viewModel: WhiteboardViewModel
) : Function2<String, String, Unit> {
    override fun invoke(fileId: String, newName: String) {
        coroutineScope.launch {
            filesDialogRenameDocument(viewModel, fileId, newName)
        }
    }
}
