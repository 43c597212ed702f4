/*
 * Shows a color live while picking: the long-pressed slot gets a preview and the canvas takes the
 * color, with no usage record and no picker closing.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel

internal class ColorPreviewAction(
    private val toolsViewModel: ToolsViewModel,
    private val canvasViewModel: CanvasViewModel,
    private val longPressColorIndex: MutableState<Int>
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        toolsViewModel.previewQuickColor(longPressColorIndex.value, color)
        canvasViewModel.setColor(color)
    }
}
