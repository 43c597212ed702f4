/*
 * Turns an (index, URI) key function into an index-only key lookup over items.
 */
package cn.ralbelio.whiteboard.ui.scanner

import android.net.Uri

class IndexedItemKey(
    private val key: (Int, Uri) -> Any,
    private val items: List<Uri>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
