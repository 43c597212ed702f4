/*
 * Draws the objects held by InteractiveObjectsViewModel inside a full-size box and sends taps on
 * that box to the view model to change the selection. It collects the object list and the selected
 * id as Compose state, so a change to either flow recomposes the layer and gives each object a
 * fresh selection flag. Taps are ignored while drawing mode is on.
 */
package cn.ralbelio.whiteboard.ui.objects

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Layer for displaying and interacting with images, text, and shapes.
 */

@Composable
fun InteractiveObjectsLayer(
    viewModel: InteractiveObjectsViewModel,
    isDrawingMode: Boolean,
    modifier: Modifier = Modifier
) {
    // The flow replaces the list rather than editing it, so each change arrives here as a new
    // value and triggers recomposition.
    val objects by viewModel.objects.collectAsState()
    val selectedObjectId by viewModel.selectedObjectId.collectAsState()

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(isDrawingMode) {
                // Keyed on isDrawingMode so the detector restarts with the current flag whenever
                // the mode changes.
                detectTapGestures(
                    onTap = { offset ->
                        if (!isDrawingMode) {
                            // The offset is in this box's local pixels and is compared directly
                            // against each object's bounds.
                            viewModel.handleTap(offset)
                        }
                    }
                )
            }
    ) {
        // Later list entries are emitted later and sit on top, which matches handleTap picking the
        // last hit.
        objects.forEach { obj ->
            when (obj) {
                is InteractiveObject.Image -> ImageObject(
                    obj = obj,
                    isSelected = selectedObjectId == obj.id,
                    isDrawingMode = isDrawingMode
                )
                is InteractiveObject.Text -> TextObject(
                    obj = obj,
                    isSelected = selectedObjectId == obj.id,
                    isDrawingMode = isDrawingMode
                )
                is InteractiveObject.Shape -> ShapeObject(
                    obj = obj,
                    isSelected = selectedObjectId == obj.id,
                    isDrawingMode = isDrawingMode
                )
            }
        }
    }
}

@Composable
fun ImageObject(
    obj: InteractiveObject.Image,
    isSelected: Boolean,
    isDrawingMode: Boolean
) {
}

@Composable
fun TextObject(
    obj: InteractiveObject.Text,
    isSelected: Boolean,
    isDrawingMode: Boolean
) {
}

@Composable
fun ShapeObject(
    obj: InteractiveObject.Shape,
    isSelected: Boolean,
    isDrawingMode: Boolean
) {
}
