/*
 * Fills the create button's row with either a progress spinner or a text label, depending on the
 * shared isCreating flag. Reading the state's value here makes the button recompose whenever the
 * creator flips that flag.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R

// Content of the create button: a spinner while the file is being created, otherwise the label
@Composable
internal fun RowScope.NewFileDialogButtonContent(
    isCreating: MutableState<Boolean>,
) {
    if (isCreating.value) {
        // The fixed 16dp size and 2dp stroke keep the spinner small, and its colour is fixed white
        // rather than taken from the button.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            stringResource(R.string.create),
        )
    }
}
