/*
 * Supplies an eraser-complete callback that returns the tools view model to its default tool once
 * the canvas reports that an eraser operation has finished.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

internal fun eraserCompleteResetCallback(
    toolsViewModel: ToolsViewModel
): CanvasViewModel.EraserCompleteCallback = object : CanvasViewModel.EraserCompleteCallback {
    override fun onEraserComplete() {
        // 橡皮擦操作完成后重置到默认工具
        toolsViewModel.resetToDefaultTool()
    }
}
