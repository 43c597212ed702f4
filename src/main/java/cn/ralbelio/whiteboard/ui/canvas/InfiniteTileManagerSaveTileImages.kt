package cn.ralbelio.whiteboard.ui.canvas

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun InfiniteTileManager.saveTileImages(
    requests: List<InfiniteTileManager.TileSaveRequest>,
    caller: String
) {
    if (requests.isEmpty()) return
    // Tiles are saved two at a time, and each pair finishes before the next starts. One failed
    // save cancels the rest and rethrows.
    coroutineScope {
        // Save at most two tiles in parallel
        requests.chunked(2).forEach { batch ->
            batch.map { request ->
                async {
                    saveTileImage(request, caller)
                }
            }.awaitAll()
        }
    }
}
