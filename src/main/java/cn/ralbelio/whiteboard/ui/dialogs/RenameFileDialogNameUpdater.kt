/*
 * Text-change callback that stores each typed name in newName, which the confirm action later
 * reads and checks.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.MutableState

internal class RenameFileDialogNameUpdater(
    private val newName: MutableState<String>,
) : Function1<String, Unit> {

    override fun invoke(name: String) {
        newName.value = name
    }
}
