/*
 * Key function that ignores its argument and always returns null.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

object NoPageKey : (Any?) -> Nothing? {
    override fun invoke(page: Any?): Nothing? = null
}
