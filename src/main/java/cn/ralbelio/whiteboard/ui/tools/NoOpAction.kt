/*
 * Remembers one empty callback for controls whose clicks should do nothing.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 空操作（停用点击）
 */
@Composable
internal fun rememberNoOpAction(): () -> Unit {
    return remember {
        {}
    }
}
