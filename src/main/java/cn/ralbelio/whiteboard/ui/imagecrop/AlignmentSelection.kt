/*
 * Writes a chosen horizontal and vertical alignment pair into two Compose states at once, so one
 * callback updates both and recomposes their readers.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import androidx.compose.runtime.MutableState

internal class AlignmentSelection(
    private val horizontalAlignment: MutableState<HorizontalAlignment>,
    private val verticalAlignment: MutableState<VerticalAlignment>,
) : (HorizontalAlignment, VerticalAlignment) -> Unit {
    override fun invoke(horizontal: HorizontalAlignment, vertical: VerticalAlignment) {
        horizontalAlignment.value = horizontal
        verticalAlignment.value = vertical
    }
}
