/*
 * Text-change callback that copies each edited title into the shared state the dialog reads.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.MutableState

internal class NewFileDialogTitleUpdater(
    private val title: MutableState<String>,
) : Function1<String, Unit> {

    override fun invoke(title: String) {
        this.title.value = title
    }
}
