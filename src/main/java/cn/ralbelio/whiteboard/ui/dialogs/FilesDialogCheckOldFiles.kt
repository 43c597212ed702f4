/*
 * Sets hasOldFiles to whether the view model finds any old-version images for this context, so the
 * caller can tell if there is anything to import.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

// 检查是否有旧版本图片
internal suspend fun filesDialogCheckOldFiles(
    viewModel: WhiteboardViewModel,
    context: android.content.Context,
    hasOldFiles: MutableState<Boolean>
) {
    try {
        val oldVersionImages = viewModel.getOldVersionImages(context)
        hasOldFiles.value = oldVersionImages.isNotEmpty()
    } catch (e: Exception) {
        // A failed lookup is treated the same as finding no old images.
        hasOldFiles.value = false
    }
}
