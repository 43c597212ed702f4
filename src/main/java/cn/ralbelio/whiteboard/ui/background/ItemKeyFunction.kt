package cn.ralbelio.whiteboard.ui.background

/**
 * Maps an item index to the key produced for the item at that index.
 */
private class ItemKeyFunction(
    private val key: (Int, CustomBackgroundTemplate) -> Any,
    private val items: List<CustomBackgroundTemplate>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items.
     */
    override fun invoke(i: Int): Any = this@ItemKeyFunction.key(i, items[i])
}
