/*
 * Formats a Compose colour as the decimal text of its packed ARGB int, e.g. opaque black gives
 * -16777216.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

private data object ColorArgbText : (Color) -> CharSequence {
        override fun invoke(color: Color): CharSequence = color.toArgb().toString()
    }
