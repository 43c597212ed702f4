package cn.ralbelio.whiteboard.ui.scanner

import android.net.Uri

class IndexedItemContentType(
    private val items: List<Uri>
) : (Int) -> Any? {
    // All items share the default (null) content type
    override fun invoke(index: Int): Any? {
        // Reads the item only so an out-of-range index throws.
        items[index]
        return null
    }
}
