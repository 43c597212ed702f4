package cn.ralbelio.whiteboard.ui.tools

import kotlinx.coroutines.flow.FlowCollector

private class OverlayAutoSaveCollector(
    private val viewModel: ToolsViewModel,
) : FlowCollector<ToolsViewModel.OverlaySnapshot> {
    override suspend fun emit(snapshot: ToolsViewModel.OverlaySnapshot) {
        // Snapshots arriving before a page is bound are dropped, not queued.
        val context = viewModel.overlayContext ?: return
        val documentId = viewModel.overlayDocumentId ?: return
        val pageId = viewModel.overlayPageId ?: return

        // The skip flag is consumed only once context, document and page are all set. An earlier
        // return leaves it pending for a later emission.
        if (viewModel.skipNextOverlayAutosave) {
            viewModel.skipNextOverlayAutosave = false
            return
        }

        viewModel.saveOverlayBundle(
            context = context,
            documentId = documentId,
            pageId = pageId,
            bundle = viewModel.snapshotOverlayBundle(snapshot)
        )
    }
}
