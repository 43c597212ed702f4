/*
 * Remembers a callback that flips the erase auto-return setting through ToolsViewModel, passing
 * the given Context.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 切换擦除后自动返回
 */
@Composable
internal fun rememberToggleEraseAutoReturnAction(
    toolsViewModel: ToolsViewModel,
    context: Context
): () -> Unit {
    return remember(toolsViewModel, context) {
        {
            toolsViewModel.toggleEraseAutoReturn(context)
        }
    }
}
