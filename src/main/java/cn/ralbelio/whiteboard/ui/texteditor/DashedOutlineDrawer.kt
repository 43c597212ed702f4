/*
 * A stateless draw callback for content-drawing modifiers; being an object, one shared instance
 * serves every caller without allocation.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Draws the content followed by a translucent dashed rectangle outline. */
internal object DashedOutlineDrawer : (ContentDrawScope) -> Unit {
    override fun invoke(drawWithContent: ContentDrawScope) {
        with(drawWithContent) {
            // Content is drawn first so the dashed rectangle lands on top of it instead of being
            // hidden underneath.
            drawContent()
            // The rectangle spans the full draw area; width and dash lengths (4dp on, 4dp off) are
            // converted to pixels, so they scale with screen density.
            drawRect(
                color = Color(0x55000000),
                style = Stroke(
                    width = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
                    ),
                ),
            )
        }
    }
}
