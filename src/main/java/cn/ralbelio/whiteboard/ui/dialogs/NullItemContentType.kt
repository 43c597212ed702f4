/*
 * A content-type function that returns null for every item it receives.
 */
package cn.ralbelio.whiteboard.ui.dialogs

private object NullItemContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
