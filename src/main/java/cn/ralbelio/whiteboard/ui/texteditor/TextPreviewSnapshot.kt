package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntSize

/**
 * What a movable text box shows at the moment its lock handle is tapped: the laid-out text, the
 * box size in px, where the text sits inside the box, the box position and the text colour.
 */
data class TextPreviewSnapshot(
    val layout: TextLayoutResult,
    val size: IntSize,
    val textOffset: Offset,
    val position: Offset,
    val color: Color
)
