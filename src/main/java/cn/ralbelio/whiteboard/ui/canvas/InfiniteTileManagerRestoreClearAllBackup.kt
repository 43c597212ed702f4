package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Bitmap
import android.util.Log

/**
 * Returns false when there is no backup id or no current context; with no backup tile keys it
 * returns true and changes nothing.
 */
internal suspend fun InfiniteTileManager.restoreClearAllBackup(
    mutation: InfiniteTileMutation
): Boolean {
    val backupId = mutation.clearAllBackupId ?: return false
    val backupTileKeys = mutation.clearAllBackupTileKeys
    val current = contextSnapshot() ?: return false
    if (backupTileKeys.isEmpty()) return true

    val loadedBackupTiles = ArrayList<Pair<InfiniteTileKey, Bitmap>>(backupTileKeys.size)
    // Every backup tile is loaded before anything is cleared, so a missing or failing tile leaves
    // the current tiles untouched.
    backupTileKeys.forEach { key ->
        val backupFileName = clearAllBackupFileName(backupId, key)
        val bitmap = try {
            persistenceManager.loadImage(backupFileName)
        } catch (t: Throwable) {
            Log.e("InfiniteTileManager", "Load clear-all backup failed: $backupFileName", t)
            null
        } ?: run {
            // Any missing backup tile aborts the restore; release what was already loaded
            loadedBackupTiles.forEach { (_, cachedBitmap) ->
                if (!cachedBitmap.isRecycled) {
                    cachedBitmap.recycle()
                }
            }
            return false
        }
        loadedBackupTiles.add(key to ensureMutable(bitmap))
    }

    flushPendingTileSaves()
    clearAllTilesInternal(current)
    val asyncRequests = ArrayList<InfiniteTileManager.TileSaveRequest>()
    val fallbackImmediateRequests = ArrayList<InfiniteTileManager.TileSaveRequest>()
    loadedBackupTiles.forEach { (key, bitmap) ->
        cacheTile(key, bitmap)
        // Restored tiles are written under the current context's file names, not the backup's.
        val fileName = tileFileName(current, key)
        val saveCopy = tileSaveCopy(bitmap)
        // When no separate copy is made, the cached bitmap itself is saved inline rather than
        // queued.
        if (saveCopy == null) {
            fallbackImmediateRequests.add(
                InfiniteTileManager.TileSaveRequest(
                    key = key,
                    bitmap = bitmap,
                    fileName = fileName
                )
            )
        } else {
            asyncRequests.add(
                InfiniteTileManager.TileSaveRequest(
                    key = key,
                    bitmap = saveCopy,
                    fileName = fileName
                )
            )
        }
    }
    enqueueTileSaves(asyncRequests, caller = "restoreClearAllBackup")
    saveTileImages(
        requests = fallbackImmediateRequests,
        caller = "restoreClearAllBackupFallback"
    )
    return true
}
