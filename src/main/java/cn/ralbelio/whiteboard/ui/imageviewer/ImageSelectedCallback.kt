package cn.ralbelio.whiteboard.ui.imageviewer

import android.graphics.Bitmap

/**
 * Passes the bound source type and item.isPro() along with each selected bitmap.
 */
private class ImageSelectedCallback(
    private val onImageSelected: (Bitmap, SourceType, Boolean) -> Unit,
    private val sourceType: SourceType,
    private val item: UnifiedImageItem
) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        onImageSelected(
            bitmap,
            sourceType,
            item.isPro()
        )
    }
}
