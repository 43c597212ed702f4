/*
 * Compose dispose result that makes the view model clear its current resources on disposal.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

import androidx.compose.runtime.DisposableEffectResult

class ImageBrowserDisposeEffect(
    private val viewModel: ImageBrowserViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clearCurrentResources()
    }
}
