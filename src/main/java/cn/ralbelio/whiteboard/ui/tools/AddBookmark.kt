/*
 * Saves a named bookmark through the view model, using the scale and offset captured when this
 * instance was built rather than live values.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.ui.geometry.Offset

import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

internal class AddBookmark(
    private val whiteboardViewModel: WhiteboardViewModel,
    private val currentScale: Float,
    private val currentOffset: Offset,
) : (String) -> Unit {
    override fun invoke(name: String) { whiteboardViewModel.addBookmark(name, currentScale, currentOffset) }
}
