/*
 * Creates a new integer state starting at 0 each time it is invoked.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object InputRevisionFactory : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
