/*
 * Hands out a new editing-background flag state, starting false, on every call.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EditingBackgroundFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
