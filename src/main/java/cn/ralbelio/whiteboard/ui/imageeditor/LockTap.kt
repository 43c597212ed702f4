/*
 * Passes a tap to the newest lock callback with this image's id, ignoring where the tap landed.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class LockTap(
    private val initialState: ImageEditorState,
    private val latestOnLockTap: State<(String) -> Unit>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        latestOnLockTap.value.invoke(initialState.id)
    }
}
