/*
 * Remembers a callback that flips the confirm-before-delete-drawing-layer setting through
 * ToolsViewModel, passing the Context along.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 切换删除前确认开关
 */
@Composable
internal fun rememberToggleConfirmBeforeDeleteAction(
    toolsViewModel: ToolsViewModel,
    context: Context
): () -> Unit {
    return remember(toolsViewModel, context) {
        {
            toolsViewModel.toggleConfirmBeforeDeleteDrawingLayer(context)
        }
    }
}
