package cn.ralbelio.whiteboard.realtime

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.canvas.DrawOperation
import cn.ralbelio.whiteboard.ui.tools.data.ToolConfig
import kotlin.math.ceil
import kotlin.math.min

private const val STROKE_SAMPLE_STEP_PX = 4f

/**
 * A committed pen stroke in the form [CollaborationManager.onLocalStrokesAdded] sends: the path is
 * sampled every few pixels.
 */
fun DrawOperation.StrokePath.toLocalStrokeSnapshot(
    creationTimestampSeconds: Double = System.currentTimeMillis() / 1000.0,
): LocalStrokeSnapshot {
    val measure = PathMeasure().apply { setPath(path, false) }
    val length = measure.length
    val points = if (length <= 0f) {
        listOf(firstPoint)
    } else {
        (0..ceil(length / STROKE_SAMPLE_STEP_PX).toInt()).map { step ->
            measure.getPosition(min(step * STROKE_SAMPLE_STEP_PX, length))
        }
    }
    return LocalStrokeSnapshot(points, color, strokeWidth, creationTimestampSeconds)
}

/**
 * Applies a peer's drawing action from [CollaborationManager.drawingEvents] to this canvas: added
 * strokes are drawn as pen strokes, a clear clears the canvas. Removed and moved strokes stay as
 * they are, since strokes are baked into the page bitmap or tiles and cannot be taken out singly.
 */
suspend fun CanvasViewModel.applyRemoteDrawing(data: DrawingSyncData) {
    when (data.action) {
        DrawingAction.ADD_STROKES -> data.strokes.forEach { payload ->
            val stroke = payload.toLocalStrokeSnapshot()
            val first: Offset = stroke.points.firstOrNull() ?: return@forEach
            val path = Path().apply {
                moveTo(first.x, first.y)
                stroke.points.drop(1).forEach { lineTo(it.x, it.y) }
            }
            finishDrawOperation(
                ToolConfig(),
                CanvasViewModel.DetachedDrawOperation(
                    DrawOperation.StrokePath(path, stroke.color, stroke.strokeWidth, false, first),
                ),
            )
        }
        DrawingAction.CLEAR_STROKES -> clearCanvas(fromUser = false)
        DrawingAction.REMOVE_STROKES, DrawingAction.MOVE_STROKES -> Unit
    }
}
