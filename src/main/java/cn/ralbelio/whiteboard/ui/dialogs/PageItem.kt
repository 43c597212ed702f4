/*
 * Holds one page's index, background and size, plus optional document and file references.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.data.model.PageBackground

/**
 * Only width can change, and data-class equality and hashCode include it.
 */
data class PageItem(
    val id: String,
    val index: Int,
    val pageBackground: PageBackground,
    var width: Float,
    val height: Float,
    val documentId: String? = null,
    val refFileName: String? = null
)
