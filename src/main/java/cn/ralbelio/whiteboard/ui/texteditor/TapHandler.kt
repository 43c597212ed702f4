/*
 * Forwards a single tap to the latest tap callback with the editor id; the tap position is not
 * used.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class TapHandler(
    private val initialState: TextEditorState,
    private val latestOnTap: State<(String) -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        latestOnTap.value.invoke(initialState.id)
    }
}
