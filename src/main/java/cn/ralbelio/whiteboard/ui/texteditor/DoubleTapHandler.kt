/*
 * Forwards a double tap to whichever callback the State holds at that moment, passing only the
 * editor id and ignoring the tap offset.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class DoubleTapHandler(
    private val initialState: TextEditorState,
    private val latestOnDoubleTap: State<(String) -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        latestOnDoubleTap.value.invoke(initialState.id)
    }
}
