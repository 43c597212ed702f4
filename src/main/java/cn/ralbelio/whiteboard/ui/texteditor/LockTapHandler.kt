/*
 * Passes a tap to the lock callback with the editor id and the current preview snapshot; when the
 * snapshot is null, the tap does nothing.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class LockTapHandler(
    private val latestPreview: State<TextPreviewSnapshot?>,
    private val initialState: TextEditorState,
    private val latestOnLockTap: State<(String, TextPreviewSnapshot) -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        latestPreview.value?.let { latestOnLockTap.value.invoke(initialState.id, it) }
    }
}
