package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow

/**
 * 监听 pager 稳定页码并异步上报给外部状态。
 */
private class AtlasPageChangeReporter(
    private val pagerState: PagerState,
    private val pages: List<ResourcePage>,
    private val onPageChanged: (Int) -> Unit,
) {
    suspend fun report() {
        // snapshotFlow emits only when settledPage changes, and collect suspends until the calling
        // coroutine is cancelled.
        snapshotFlow(SettledPageSource(pagerState))
            .collect(PageChangeCollector(pages, onPageChanged))
    }
}
