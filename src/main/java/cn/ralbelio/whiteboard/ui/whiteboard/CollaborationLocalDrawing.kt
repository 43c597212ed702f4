/*
 * Forwards the canvas's local drawing events to the collaboration manager and lets it veto drawing
 * by room role. The canvas view model calls these methods once the callback is set on it.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.realtime.CollabRole
import cn.ralbelio.whiteboard.realtime.CollaborationManager
import cn.ralbelio.whiteboard.realtime.toLocalStrokeSnapshot
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.canvas.DrawOperation

/**
 * 协作本地绘制回调
 *
 * 将本地提交的笔画与清空发送到协作房间；只读成员（viewer）不能绘制
 */
internal class CollaborationLocalDrawing(
    private val collaborationManager: CollaborationManager
) : CanvasViewModel.LocalDrawingCallback {
    /**
     * Only the VIEWER role blocks drawing. Any other role, including none, allows it.
     */
    override fun canDraw(): Boolean = collaborationManager.uiState.value.role != CollabRole.VIEWER

    override fun onStrokeCommitted(stroke: DrawOperation.StrokePath) {
        // A single committed stroke is sent as a one-element list of snapshots.
        collaborationManager.onLocalStrokesAdded(listOf(stroke.toLocalStrokeSnapshot()))
    }

    override fun onCanvasCleared() {
        // Forwarded with no arguments; the manager decides what a clear means for the room.
        collaborationManager.onLocalCanvasCleared()
    }
}
