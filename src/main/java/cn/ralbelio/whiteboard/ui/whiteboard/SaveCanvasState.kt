/*
 * Suspending wrapper that returns only after the canvas view model's forced save call returns.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context

import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel

/**
 * 强制保存当前画布状态
 */
internal suspend fun saveCanvasState(
    canvasViewModel: CanvasViewModel,
    context: Context
) {
    canvasViewModel.forceSaveCurrentState(context)
}
