/*
 * Renders the clear-history button's content: a small spinner while isClearing is true, otherwise
 * a delete icon with an accessibility label.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import cn.ralbelio.whiteboard.R

internal class TextHistoryClearIcon(private val isClearing: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading isClearing.value here subscribes this composable, so it recomposes and swaps
        // between spinner and icon when TextHistoryClearAction toggles the flag.
        if (isClearing.value) CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp
        ) else Icon(Icons.Default.Delete, stringResource(R.string.clear_text_history))
    }
}
