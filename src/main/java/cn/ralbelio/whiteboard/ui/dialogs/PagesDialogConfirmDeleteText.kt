/*
 * Supplies the delete label, read from string resources, for a RowScope slot such as a button's
 * content in the pages dialog.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.ralbelio.whiteboard.R

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun RowScope.PagesDialogConfirmDeleteText() {
    Text(text = stringResource(R.string.delete))
}
