/*
 * Tears down a collaboration session when a Compose DisposableEffect ends: dispose releases the
 * collaboration manager, flushes overlay persistence, then launches a forced save of the canvas.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import cn.ralbelio.whiteboard.realtime.CollaborationManager
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 协作会话清理效果
 *
 * 释放协作连接、落盘浮层数据并强制保存一次当前画布状态
 */
internal class CollaborationDisposeEffect(
    private val collaborationManager: CollaborationManager,
    private val toolsViewModel: ToolsViewModel,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val canvasViewModel: CanvasViewModel,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        collaborationManager.release()
        toolsViewModel.flushOverlayPersistence()
        // The save is launched but not awaited, so dispose returns at once and the save runs later
        // on the supplied scope, after the release and flush.
        coroutineScope.launch {
            canvasViewModel.forceSaveCurrentState(context)
        }
    }
}
