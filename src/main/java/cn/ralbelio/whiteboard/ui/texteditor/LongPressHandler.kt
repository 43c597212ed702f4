/*
 * Forwards a long press to whichever callback the State currently holds, passing the editor id and
 * ignoring the press offset.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class LongPressHandler(
    private val initialState: TextEditorState,
    private val latestOnLongPress: State<(String) -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        latestOnLongPress.value.invoke(initialState.id)
    }
}
