package cn.ralbelio.whiteboard.ui.resourcebrowser

/** 恒定返回 null 的 contentType 函数。 */
private object NullItemContentType : (Any?) -> Nothing? {
    /**
     * Every item shares the null type, so any item may reuse another's slot.
     */
    override fun invoke(item: Any?): Nothing? = null
}
