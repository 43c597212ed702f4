/*
 * Creates a new to-be-selected flag that starts false; each call yields a separate state object.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ShowToBeSelectedToolsStateInit : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
