/*
 * Collects emitted page indices, forwarding only those valid for the page list.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import kotlinx.coroutines.flow.FlowCollector

/** 将 settledPage 做范围检查后转发到外部回调。 */
internal class PageChangeCollector(
    private val pages: List<ResourcePage>,
    private val onPageChanged: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With three pages, an emitted 3 or -1 is dropped without calling back.
        if (value in pages.indices) {
            onPageChanged(value)
        }
    }
}
