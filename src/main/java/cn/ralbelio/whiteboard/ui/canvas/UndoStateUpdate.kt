package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Bitmap

import kotlinx.coroutines.flow.update

internal suspend fun CanvasViewModel.undoStateUpdate(bitmap: Bitmap) {
    _canvasState.update {
            it.copy(
                bitmap = bitmap,
                currentElements = emptyList(),
                shapeEditor = null
            )
        }
    // Runs after the state swap so undo/redo availability matches the new bitmap.
    updateUndoRedoState()
}
