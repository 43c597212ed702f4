/*
 * Keeps the whiteboard's object list, selected id and drawing-mode flag in state flows, exposing
 * read-only views for the UI. Each change replaces the whole list, so collectors see every update.
 * handleTap sets the selection. It is cleared on entering drawing mode, on removing the selected
 * object, or by clearAll.
 */
package cn.ralbelio.whiteboard.ui.objects

import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InteractiveObjectsViewModel : ViewModel() {

    private val _objects = MutableStateFlow<List<InteractiveObject>>(emptyList())
    val objects: StateFlow<List<InteractiveObject>> = _objects.asStateFlow()

    private val _selectedObjectId = MutableStateFlow<String?>(null)
    val selectedObjectId: StateFlow<String?> = _selectedObjectId.asStateFlow()

    private val _isDrawingMode = MutableStateFlow(true)
    val isDrawingMode: StateFlow<Boolean> = _isDrawingMode.asStateFlow()

    fun setDrawingMode(isDrawing: Boolean) {
        _isDrawingMode.value = isDrawing
        // Entering drawing mode drops any selection.
        if (isDrawing) {
            _selectedObjectId.value = null
        }
    }

    fun addObject(obj: InteractiveObject) {
        // Appending makes the new object topmost for drawing and hit testing. Duplicate ids are
        // not rejected.
        _objects.value = _objects.value + obj
    }

    fun removeObject(id: String) {
        // Every object with this id is removed.
        _objects.value = _objects.value.filter { it.id != id }
        if (_selectedObjectId.value == id) {
            _selectedObjectId.value = null
        }
    }

    fun handleTap(offset: Offset) {
        // Find which object was tapped (reverse order - top objects first)
        val tapped = _objects.value.lastOrNull { obj ->
            offset.x >= obj.bounds.left &&
            offset.x <= obj.bounds.right &&
            offset.y >= obj.bounds.top &&
            offset.y <= obj.bounds.bottom
        }
        // Bounds edges count as hits, so with left 10 and right 50 a tap at x 50 selects. A tap on
        // empty space sets null and clears the selection.
        _selectedObjectId.value = tapped?.id
    }

    fun moveSelectedObject(deltaOffset: Offset) {
        val selectedId = _selectedObjectId.value ?: return
        _objects.value = _objects.value.map { obj ->
            if (obj.id == selectedId) {
                // Position and bounds shift by the same delta to stay in step. For example, a
                // delta of (5, -3) moves left 10 to 15 and top 20 to 17.
                when (obj) {
                    is InteractiveObject.Image -> obj.copy(
                        position = obj.position + deltaOffset,
                        bounds = obj.bounds.translate(deltaOffset)
                    )
                    is InteractiveObject.Text -> obj.copy(
                        position = obj.position + deltaOffset,
                        bounds = obj.bounds.translate(deltaOffset)
                    )
                    is InteractiveObject.Shape -> obj.copy(
                        position = obj.position + deltaOffset,
                        bounds = obj.bounds.translate(deltaOffset)
                    )
                }
            } else {
                obj
            }
        }
    }

    fun clearAll() {
        _objects.value = emptyList()
        _selectedObjectId.value = null
    }
}
