/*
 * Sets GALLERY as the export destination in a Compose state, which recomposes anything that reads
 * it.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import androidx.compose.runtime.MutableState

internal class GalleryDestinationSelection(private val exportDestination: MutableState<ExportDestination>) : () -> Unit {
    override fun invoke() {
        exportDestination.value = ExportDestination.GALLERY
    }
}
