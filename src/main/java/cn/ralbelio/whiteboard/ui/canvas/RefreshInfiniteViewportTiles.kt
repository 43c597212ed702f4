package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.RectF

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CanvasViewModel.refreshInfiniteViewportTiles(
    manager: InfiniteTileManager,
    rect: RectF
) {
    val tiles = manager.loadVisibleTiles(rect)
    // Tiles load on the caller's dispatcher; only the state write moves to Main.
    withContext(Dispatchers.Main) {
        _infiniteVisibleTiles.value = tiles
    }
}
