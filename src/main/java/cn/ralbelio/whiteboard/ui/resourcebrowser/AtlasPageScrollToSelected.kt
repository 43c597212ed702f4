package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.foundation.pager.PagerState

/**
 * 将 pager 当前页与外部 selectedIndex 保持同步。
 *
 * 滚动进行中不打断用户操作，滚动结束后若偏移就直接跳转。
 */
private class AtlasPageScrollToSelected(
    private val pagerState: PagerState,
    private val safeSelectedIndex: Int,
) {
    suspend fun scrollIfNeeded() {
        // Skips while a drag or fling runs, so the jump never interrupts the user's gesture.
        if (!pagerState.isScrollInProgress &&
            pagerState.currentPage != safeSelectedIndex
        ) {
            // scrollToPage moves instantly, with no animation.
            pagerState.scrollToPage(safeSelectedIndex)
        }
    }
}
