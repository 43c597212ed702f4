package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.data.ToolConfig
import kotlinx.coroutines.CoroutineScope

/** 删除画面层 onClick — 需确认时打开确认对话框，否则直接删除。 */
class DeleteDrawingLayerAction(
    private val toolConfig: State<ToolConfig>,
    private val showDeleteDrawingLayerConfirm: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val canvasViewModel: CanvasViewModel,
) : () -> Unit {
    override fun invoke() {
        // Read from State at click time, so a changed setting applies to the next click without a
        // new action.
        if (toolConfig.value.confirmBeforeDeleteDrawingLayer) {
            // Nothing is deleted here; deletion is left to the confirm dialog.
            showDeleteDrawingLayerConfirm.value = true
        } else {
            deleteDrawingLayer(coroutineScope, canvasViewModel)
        }
    }
}
