/*
 * Adapts a plain click callback to an Offset handler, ignoring the position.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.ui.geometry.Offset

private class PenClickAction(
    private val onClick: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(_offset: Offset) {
        onClick()
    }
}
