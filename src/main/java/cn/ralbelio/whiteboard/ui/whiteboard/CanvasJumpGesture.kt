/*
 * Handles a gesture that moves the view. In a connected session it tries to jump to the world
 * point of the document's last stroke anchor. When disconnected, or when no jump happens, it
 * restores the scale and offset given at construction. A locked canvas blocks the gesture and
 * shows a toast instead.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.realtime.CollaborationUiState

/**
 * The reset view is captured once here, while the lock, collaboration and document states are read
 * on each invocation and so reflect their current values.
 */
internal class CanvasJumpGesture(
    private val originalScale: Float,
    private val originalOffset: Offset,
    private val context: Context,
    private val isLockedState: State<Boolean>,
    private val collaborationState: State<CollaborationUiState>,
    private val currentDocumentState: State<WhiteboardDocument?>,
    private val isInfiniteCanvasMode: Boolean,
    private val minGestureScale: Float,
    private val maxGestureScale: Float,
    private val pageSize: Size,
    private val scaleState: MutableState<Float>,
    private val offsetState: MutableState<Offset>
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        if (isLockedState.value) {
            Toast.makeText(
                context,
                context.getString(R.string.waring_to_unlocked),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val jumped = if (collaborationState.value.isConnected) {
            // Either coordinate is null when there is no document, metadata or anchor; both are
            // passed on unchanged.
            val worldX = currentDocumentState.value
                ?.metadata
                ?.lastStrokeAnchor
                ?.worldX
            val worldY = currentDocumentState.value
                ?.metadata
                ?.lastStrokeAnchor
                ?.worldY

            jumpToInfiniteWorldPoint(
                isInfiniteMode = isInfiniteCanvasMode,
                minScale = minGestureScale,
                maxScale = maxGestureScale,
                viewportSize = pageSize,
                scaleState = scaleState,
                offsetState = offsetState,
                targetWorldX = worldX,
                targetWorldY = worldY,
                fallbackScale = 1f
            )
        } else {
            false
        }

        // Covers both the disconnected case and a false result from the jump attempt.
        if (!jumped) {
            scaleState.value = originalScale
            offsetState.value = originalOffset
        }
    }
}
