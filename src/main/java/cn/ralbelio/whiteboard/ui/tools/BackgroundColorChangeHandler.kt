/*
 * Turns a picked color into the board background and closes the background tools; an instance fits
 * any (Color) -> Unit slot.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

class BackgroundColorChangeHandler(
    private val backgroundViewModel: BackgroundViewModel,
    private val whiteboardViewModel: WhiteboardViewModel,
    private val showBGTools: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        // Both images are cleared first, so the view model keeps only the color, matching the null
        // image and tile sent to the whiteboard.
        backgroundViewModel.setBackgroundImage(null)
        backgroundViewModel.setTileImage(null)
        backgroundViewModel.setBackgroundColor(color)
        whiteboardViewModel.updateBackground(color, null, null)
        showBGTools.value = false
    }
}
