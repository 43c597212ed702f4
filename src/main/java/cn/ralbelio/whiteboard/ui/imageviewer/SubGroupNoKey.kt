/*
 * Key function that returns null for every item, whatever it is.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

private object SubGroupNoKey : (Any) -> Any? {
    override operator fun invoke(item: Any): Any? = null
}
