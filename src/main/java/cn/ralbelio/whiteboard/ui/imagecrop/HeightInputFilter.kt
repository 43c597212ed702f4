/*
 * Keeps only the digit characters of typed height text, so "12a0" becomes "120".
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import androidx.compose.runtime.MutableState

internal class HeightInputFilter(private val heightText: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        heightText.value = value.filter(Char::isDigit)
    }
}
