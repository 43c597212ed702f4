package cn.ralbelio.whiteboard.ui.canvas

import cn.ralbelio.whiteboard.ui.tools.data.ToolConfig

/**
 * A stale generation makes this a silent no-op; nothing is finished or reported.
 */
internal suspend fun CanvasViewModel.submitDetachedDrawOperationJob(
    generation: Long,
    toolConfig: ToolConfig,
    detachedOperation: CanvasViewModel.DetachedDrawOperation
) {
    // Skip operations submitted for an earlier finite canvas
    if (generation != finiteCanvasGeneration) {
        return
    }

    finishDrawOperation(toolConfig, detachedOperation)
}
