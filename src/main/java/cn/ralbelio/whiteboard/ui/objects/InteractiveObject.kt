/*
 * Models the items placed on the whiteboard as one sealed hierarchy with three variants: images,
 * text and shapes. Each variant exposes an id, a position and a bounds rectangle. Only Image
 * derives its bounds by default, while Text and Shape take bounds from the caller.
 */
package cn.ralbelio.whiteboard.ui.objects

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import cn.ralbelio.whiteboard.util.FileUtils

/**
 * Being sealed, a `when` over these three subclasses can be exhaustive without an else branch.
 */
sealed class InteractiveObject {
    abstract val id: String
    abstract val position: Offset
    abstract val bounds: Rect

    /**
     * Default bounds use the image's unscaled pixel size, ignoring scale and rotation: position
     * (10, 20) with a 100×50 bitmap gives Rect(10, 20, 110, 70). copy() with a new position keeps
     * the old bounds unless bounds is passed too.
     */
    data class Image(
        override val id: String = FileUtils.generateUUID(),
        override val position: Offset,
        val image: ImageBitmap,
        val scale: Float = 1f,
        val rotation: Float = 0f,
        override val bounds: Rect = Rect(
            position,
            position + Offset(image.width.toFloat(), image.height.toFloat())
        )
    ) : InteractiveObject()

    /**
     * Bounds are never computed from text or fontSize, so the caller must measure them.
     */
    data class Text(
        override val id: String = FileUtils.generateUUID(),
        override val position: Offset,
        val text: String,
        val fontSize: Float = 16f,
        val color: Color = Color.Black,
        override val bounds: Rect
    ) : InteractiveObject()

    /**
     * Bounds are independent of path and strokeWidth and must be supplied to match the drawn path.
     */
    data class Shape(
        override val id: String = FileUtils.generateUUID(),
        override val position: Offset,
        val path: Path,
        val color: Color = Color.Black,
        val strokeWidth: Float = 2f,
        val fill: Boolean = false,
        override val bounds: Rect
    ) : InteractiveObject()
}
