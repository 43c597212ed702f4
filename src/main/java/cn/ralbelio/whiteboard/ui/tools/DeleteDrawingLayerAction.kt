/*
 * Clears the drawing layer by calling CanvasViewModel.clearCanvas in a coroutine launched in a
 * scope the caller supplies. The clear runs either at once or after a confirmation.
 * DeleteDrawingLayerAction is the click handler: it checks the current ToolConfig and either
 * raises the shared confirmation flag or deletes right away. The remembered confirm callback
 * lowers that same flag and then deletes, so both paths end in deleteDrawingLayer.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.ui.tools.data.ToolConfig
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            // The flag is lowered first, so the dialog closes even though clearing runs
            // asynchronously.
            showDeleteDrawingLayerConfirm.value = false
            deleteDrawingLayer(coroutineScope, canvasViewModel)
        }
    }
}

/** 删除画面层 onClick — 需确认时打开确认对话框，否则直接删除。 */
class DeleteDrawingLayerAction(
    private val toolConfig: State<ToolConfig>,
    private val showDeleteDrawingLayerConfirm: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val canvasViewModel: CanvasViewModel,
) : () -> Unit {
    override fun invoke() {
        // Read on each click, so a changed setting takes effect without rebuilding this object.
        if (toolConfig.value.confirmBeforeDeleteDrawingLayer) {
            showDeleteDrawingLayerConfirm.value = true
        } else {
            deleteDrawingLayer(coroutineScope, canvasViewModel)
        }
    }
}

/**
 * Clears only the drawing. Text and image floating layers are left in place.
 */
// 清空画布图层（底部工具栏与左侧工具栏共用）
internal fun deleteDrawingLayer(
    scope: CoroutineScope,
    canvasViewModel: CanvasViewModel
) {
    scope.launch {
        canvasViewModel.clearCanvas()
    }
}
