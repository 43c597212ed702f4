/*
 * Forwards the canvas's infinite-anchor events to the whiteboard view model: a committed operation
 * updates the anchors from its bounds and focus point, and clearing the canvas resets them.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.graphics.RectF

import androidx.compose.ui.geometry.Offset

import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel

/**
 * 无限画布锚点通知回调
 *
 * 将绘制操作的提交与画布清空转交给白板视图模型，以更新无限画布锚点
 */
internal class InfiniteAnchorCallback(
    private val whiteboardViewModel: WhiteboardViewModel
) : CanvasViewModel.InfiniteCanvasAnchorCallback {
    override suspend fun onOperationCommitted(operationBounds: android.graphics.RectF, focusPoint: Offset) {
        whiteboardViewModel.updateInfiniteAnchorsWithBounds(operationBounds, focusPoint)
    }

    override suspend fun onCanvasCleared() {
        whiteboardViewModel.resetInfiniteAnchors()
    }
}
