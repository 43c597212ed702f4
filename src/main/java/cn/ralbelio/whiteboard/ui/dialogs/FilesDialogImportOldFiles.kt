/*
 * Runs the view model's old-image import, then clears importInProgress whether or not the import
 * succeeds. hasImportedOldFiles becomes true only when the import returns without throwing.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

// 导入旧版本图片为新文档
internal suspend fun filesDialogImportOldFiles(
    viewModel: WhiteboardViewModel,
    context: android.content.Context,
    importInProgress: MutableState<Boolean>,
    hasImportedOldFiles: MutableState<Boolean>
) {
    try {
        viewModel.importOldImagesAsNewDocument(context)
        importInProgress.value = false
        hasImportedOldFiles.value = true
    } catch (e: Exception) {
        // On failure the progress flag is still reset, and hasImportedOldFiles keeps its earlier
        // value.
        importInProgress.value = false
    }
}
