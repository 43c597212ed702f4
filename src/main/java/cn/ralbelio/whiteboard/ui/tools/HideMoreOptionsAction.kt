/*
 * Remembers a callback that closes the more-options panel by setting showMoreOptions to false,
 * keeping one lambda per state holder.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 隐藏更多选项面板
 */
@Composable
internal fun rememberHideMoreOptionsAction(
    showMoreOptions: MutableState<Boolean>
): () -> Unit {
    return remember(showMoreOptions) {
        {
            showMoreOptions.value = false
        }
    }
}
