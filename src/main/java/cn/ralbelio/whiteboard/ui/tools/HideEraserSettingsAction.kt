/*
 * Remembers a callback that hides the eraser settings panel through ToolsViewModel. It is
 * recreated only when the view model changes.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 隐藏橡皮擦设置面板
 */
@Composable
internal fun rememberHideEraserSettingsAction(
    toolsViewModel: ToolsViewModel
): () -> Unit {
    return remember(toolsViewModel) {
        {
            toolsViewModel.hideEraserSettings()
        }
    }
}
