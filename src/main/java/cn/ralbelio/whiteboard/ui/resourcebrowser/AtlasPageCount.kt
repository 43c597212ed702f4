package cn.ralbelio.whiteboard.ui.resourcebrowser

/**
 * [androidx.compose.foundation.pager.rememberPagerState] 的 pageCount 函数。
 */
private class AtlasPageCount(
    private val pages: List<ResourcePage>,
) : () -> Int {
    /**
     * Reads the size on each call; an empty list yields zero pages.
     */
    override fun invoke(): Int = pages.size
}
