/*
 * Dispose hook for a DisposableEffect: when the effect leaves composition or restarts, it calls
 * the view model's emptyFiles.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.DisposableEffectResult
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

class FilesDialogDisposeEffect(
    private val viewModel: WhiteboardViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.emptyFiles()
    }
}
