/*
 * Keeps only the digit characters of typed width text, so "8x00" becomes "800".
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import androidx.compose.runtime.MutableState

internal class WidthInputFilter(private val widthText: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        widthText.value = value.filter(Char::isDigit)
    }
}
