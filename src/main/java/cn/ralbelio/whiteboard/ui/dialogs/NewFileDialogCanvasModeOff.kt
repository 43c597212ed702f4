/*
 * Click action that switches the new-file dialog to a bounded canvas: it clears isInfiniteCanvas,
 * then saves false through the supplied preference saver.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.MutableState

internal class NewFileDialogCanvasModeOff(
    private val saveCanvasModePreference: Function1<Boolean, Unit>,
    private val isInfiniteCanvas: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        isInfiniteCanvas.value = false
        saveCanvasModePreference(false)
    }
}
