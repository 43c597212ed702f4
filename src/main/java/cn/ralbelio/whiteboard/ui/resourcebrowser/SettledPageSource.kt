/*
 * Supplies the pager's settled page as a no-argument function, read fresh on each call.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.foundation.pager.PagerState

/** 从 Pager 读取已稳定页码（滑动停止后的实际位置），过滤掉滚动中间态。 */
internal class SettledPageSource(
    private val pagerState: PagerState,
) : () -> Int {
    override fun invoke(): Int = pagerState.settledPage
}
