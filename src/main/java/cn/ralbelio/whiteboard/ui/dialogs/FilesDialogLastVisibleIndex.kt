/*
 * Returns the index of the last grid item now visible, or -1 when no items are visible.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.lazy.grid.LazyGridState

internal class FilesDialogLastVisibleIndex(
    private val fileGridState: LazyGridState
) : Function0<Int> {
    override fun invoke(): Int {
        return fileGridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
    }
}
