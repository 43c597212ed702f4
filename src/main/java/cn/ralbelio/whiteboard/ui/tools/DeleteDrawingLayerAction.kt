package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * 删除绘图图层
 */
@Composable
internal fun rememberDeleteDrawingLayerAction(
    showDeleteDrawingLayerConfirm: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    canvasViewModel: CanvasViewModel
): () -> Unit {
    return remember(showDeleteDrawingLayerConfirm, coroutineScope, canvasViewModel) {
        {
            // The dialog is hidden before deletion starts, so it closes even if deleteDrawingLayer
            // throws.
            showDeleteDrawingLayerConfirm.value = false
            deleteDrawingLayer(coroutineScope, canvasViewModel)
        }
    }
}
