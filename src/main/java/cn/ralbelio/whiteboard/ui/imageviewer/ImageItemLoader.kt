/*
 * Starts loading one image through the view model and writes the bitmap, or a failure, into
 * Compose state holders.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

private fun loadImageItem(
    viewModel: ImageBrowserViewModel,
    item: UnifiedImageItem,
    bitmap: MutableState<Bitmap?>,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<Boolean>
) {
    try {
        viewModel.loadImage(item) { loadedBitmap ->
            bitmap.value = loadedBitmap
            isLoading.value = false
        }
    } catch (e: Exception) {
        isLoading.value = false
        loadError.value = true
    }
}
