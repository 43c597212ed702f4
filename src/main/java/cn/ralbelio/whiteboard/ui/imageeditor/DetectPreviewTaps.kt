/*
 * Listens for pointer taps here and calls onApplyToStage only on double taps.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectPreviewTaps(
    onApplyToStage: () -> Unit,
) {
    detectTapGestures(onDoubleTap = { onApplyToStage() })
}
