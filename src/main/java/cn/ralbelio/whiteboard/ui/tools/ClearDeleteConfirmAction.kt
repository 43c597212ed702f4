/*
 * Remembers a callback that dismisses the delete-drawing-layer confirmation by setting its shared
 * flag to false.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 清除删除确认
 */
@Composable
internal fun rememberClearDeleteConfirmAction(
    showDeleteDrawingLayerConfirm: MutableState<Boolean>
): () -> Unit {
    // Keyed on the holder, so recompositions reuse one lambda.
    return remember(showDeleteDrawingLayerConfirm) {
        {
            showDeleteDrawingLayerConfirm.value = false
        }
    }
}
