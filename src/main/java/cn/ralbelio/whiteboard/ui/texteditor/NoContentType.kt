/*
 * Content-type function that gives every list item the same null type.
 */
package cn.ralbelio.whiteboard.ui.texteditor

object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
