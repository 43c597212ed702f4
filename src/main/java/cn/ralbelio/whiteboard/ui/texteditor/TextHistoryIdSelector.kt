/*
 * Function object that maps a history item to its numeric id.
 */
package cn.ralbelio.whiteboard.ui.texteditor

internal object TextHistoryIdSelector : (TextHistoryItem) -> Long {
    override fun invoke(item: TextHistoryItem): Long = item.id
}
