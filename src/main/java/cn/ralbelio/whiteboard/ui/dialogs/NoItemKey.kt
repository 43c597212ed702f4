package cn.ralbelio.whiteboard.ui.dialogs

// Default content type for grid items: every item maps to null.
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
