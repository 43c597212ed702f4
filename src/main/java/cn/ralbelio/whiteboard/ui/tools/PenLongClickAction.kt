/*
 * Adapts a long-click callback to an Offset handler; the tap position is discarded.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.ui.geometry.Offset

private class PenLongClickAction(
    private val onLongClick: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(_offset: Offset) {
        onLongClick()
    }
}
