package cn.ralbelio.whiteboard.ui.dialogs

/**
 * Returns null for every item, so all items share one content type and none are distinguished.
 */
private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
