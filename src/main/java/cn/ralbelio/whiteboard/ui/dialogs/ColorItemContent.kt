/*
 * Draws one 32dp color swatch for a lazy grid cell. The grid passes a scope and an index, the
 * index picks a color from items, and a click passes that color to onColorSelected.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Renders one clickable color swatch of the color grid.
internal class ColorItemContent(
    private val items: List<Color>,
    private val onColorSelected: (Color) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the grid's item count must
        // match items.
        val color = items[index]
        // Clipping before background keeps the fill inside the 6dp rounded corners, which the
        // border also follows.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(color)
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                .clickable { onColorSelected(color) },
        )
    }
}
