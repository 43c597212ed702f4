package cn.ralbelio.whiteboard.ui.imageeditor

internal data class ImageCropRect(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
) {
    // Clamps the size to 5%..100% and keeps the rect inside the unit square.
    fun normalized(): ImageCropRect {
        val nw = w.coerceIn(0.05f, 1f)
        val nh = h.coerceIn(0.05f, 1f)
        // Size is clamped first so x and y are bounded by the final size: w 1.2, x 0.3 gives w 1,
        // x 0.
        return copy(
            x = x.coerceIn(0f, 1f - nw),
            y = y.coerceIn(0f, 1f - nh),
            w = nw,
            h = nh,
        )
    }

    companion object {
        val full = ImageCropRect(x = 0f, y = 0f, w = 1f, h = 1f)
    }
}
