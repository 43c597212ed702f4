/*
 * Builds a supplier that reads the current scale and offset states each time it is called, not
 * when it is built.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal fun scaleOffsetSupplier(
    scaleState: MutableState<Float>,
    offsetState: MutableState<Offset>
): () -> Pair<Float, Offset> = { Pair(scaleState.value, offsetState.value) }
