/*
 * Deletes the selected pages through the view model, then hides the delete confirmation, leaves
 * multi-select mode and clears the selection.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.MutableState

import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

private class DeletePagesAction(
    private val viewModel: WhiteboardViewModel,
    private val selectedPages: MutableState<List<PageItem>>,
    private val showDeleteConfirmation: MutableState<Boolean>,
    private val isMultiSelectMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        try {
            // 使用viewModel删除页面
            val pageIdsToDelete = selectedPages.value.map { it.id }
            viewModel.deletePages(pageIdsToDelete)

            // The reset happens only after deletion returns normally.
            showDeleteConfirmation.value = false
            isMultiSelectMode.value = false
            selectedPages.value = emptyList()
        } catch (e: Exception) {
            // If deletion throws, only the confirmation closes, and the selection and multi-select
            // mode are kept.
            showDeleteConfirmation.value = false
        }
    }
}
