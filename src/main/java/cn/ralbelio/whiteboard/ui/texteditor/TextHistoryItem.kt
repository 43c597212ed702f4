/*
 * Id and preview returned by page queries, without the full text.
 */
package cn.ralbelio.whiteboard.ui.texteditor

data class TextHistoryItem(
    val id: Long,
    val preview: String
)
