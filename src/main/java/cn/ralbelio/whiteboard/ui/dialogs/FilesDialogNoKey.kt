/*
 * Key or content-type function that returns null for every item.
 */
package cn.ralbelio.whiteboard.ui.dialogs

object FilesDialogNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
