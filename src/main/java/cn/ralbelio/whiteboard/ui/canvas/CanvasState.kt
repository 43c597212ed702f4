/*
 * Holds the canvas's pen color and width, undo/redo flags, page and temp-layer bitmaps,
 * draw-operation lists, selection, shape editor, dirty and loading flags.
 */
package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Bitmap
import android.graphics.RectF

import androidx.compose.ui.graphics.Color

/**
 * Every property is val, so updates go through copy().
 */
data class CanvasState(
    val currentColor: Color = Color.Black,
    val currentStrokeWidth: Float = 5f,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val pageBitmap: Bitmap? = null,
    val tempLayerBitmap: Bitmap? = null,
    val currentElements: List<DrawOperation> = emptyList(),
    val currentDrawingElement: DrawOperation? = null,
    val laserDrawingElements: List<DrawOperation> = emptyList(),
    val strokes: List<DrawOperation> = emptyList(),
    val selection: RectF? = null,
    val shapeEditor: DrawOperation? = null,
    val isDirty: Boolean = false,
    val isLoading: Boolean = false,
)
