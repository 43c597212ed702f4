/*
 * Immutable snapshot of the image browser screen; defaults describe an idle, empty state without
 * error.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

data class ImageBrowserUiState(
    val isLoading: Boolean = false,
    val sourceType: SourceType? = null,
    val allGroups: List<GroupedImageItems> = emptyList(),
    val selectedMainGroup: String = "",
    val error: String? = null
)
