package cn.ralbelio.whiteboard.ui.background

/**
 * All items share the same (null) content type.
 */
private class ItemTypeFunction(
    private val items: List<CustomBackgroundTemplate>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Evaluated only for its bounds check, so a stale index throws rather than returning null.
        items[index]
        return null
    }
}
