/*
 * Remembers a callback that hides the delete-drawing-layer settings panel by setting its shared
 * visibility flag to false.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 隐藏删除图层设置面板
 */
@Composable
internal fun rememberHideDeleteDrawingLayerSettingsAction(
    showDeleteDrawingLayerSettings: MutableState<Boolean>
): () -> Unit {
    return remember(showDeleteDrawingLayerSettings) {
        {
            showDeleteDrawingLayerSettings.value = false
        }
    }
}
