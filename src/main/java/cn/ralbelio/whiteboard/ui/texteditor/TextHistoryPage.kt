/*
 * One page of history items, plus whether more pages remain.
 */
package cn.ralbelio.whiteboard.ui.texteditor

data class TextHistoryPage(
    val items: List<TextHistoryItem>,
    val hasMore: Boolean
)
