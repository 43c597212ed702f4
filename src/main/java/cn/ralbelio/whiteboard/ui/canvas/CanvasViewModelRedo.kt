package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Bitmap
import kotlinx.coroutines.flow.update

internal suspend fun CanvasViewModel.redoWithBitmap(bitmap: Bitmap) {
    // Strokes and selection are dropped because the bitmap now holds the whole page; isDirty is
    // left unchanged.
    _canvasState.update { it.copy(pageBitmap = bitmap, strokes = emptyList(), selection = null) }
    updateUndoRedoState()
}
