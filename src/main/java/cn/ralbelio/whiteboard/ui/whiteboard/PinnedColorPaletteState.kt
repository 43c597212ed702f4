package cn.ralbelio.whiteboard.ui.whiteboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Creates the initial, hidden visibility state of the pinned colour palette
internal object PinnedColorPaletteState {
    /**
     * Each call returns a new state that starts hidden.
     */
    operator fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
