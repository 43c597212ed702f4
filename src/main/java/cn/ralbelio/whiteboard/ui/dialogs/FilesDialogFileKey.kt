/*
 * Key selector for lazy lists that identifies each file by its id.
 */
package cn.ralbelio.whiteboard.ui.dialogs

internal object FilesDialogFileKey : (WhiteboardFile) -> Any {
    override fun invoke(file: WhiteboardFile): Any = file.id
}
