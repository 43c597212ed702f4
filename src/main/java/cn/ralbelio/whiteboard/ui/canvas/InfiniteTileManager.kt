/*
 * Stores an unbounded drawing surface as square tile bitmaps keyed by grid position, kept in a
 * bounded in-memory cache and persisted as image files named by document, page and tile
 * coordinates. Drawing, erasing and restoring all follow one path: fetch or create each tile under
 * the bounds, optionally copy it before and after for undo, change it, then give a copy to a
 * background save queue, or save the live tile synchronously when copying fails. One lock guards
 * the cache, the known-missing set and the current document and page; a second lock guards the
 * save queue, per-file versions, the active-save count and the idle signal. Most public operations
 * return empty or false until setCanvasContext has set a non-blank document and page. The per-file
 * versions let the save worker skip superseded writes, and they let loads wait for pending saves
 * before reading a file.
 */
package cn.ralbelio.whiteboard.ui.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.Log
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import java.io.File
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Grid coordinates of one tile; tile (x, y) covers world pixels x*1024 up to (x+1)*1024
 * horizontally, so key (-1, 2) spans world x from -1024 to 0 and world y from 2048 to 3072.
 */
data class InfiniteTileKey(
    val x: Int,
    val y: Int
)

class InfiniteTileManager(
    private val context: Context,
    private val persistenceManager: PersistenceManager
) {
    /**
     * Taken under cacheLock, so a long operation builds every file name from one consistent
     * document and page even if the context changes partway through.
     */
    private data class CanvasContextSnapshot(
        val documentId: String,
        val pageId: String
    )

    // Access-ordered, so trimming drops the least recently used tile first
    private val tileCache = LinkedHashMap<InfiniteTileKey, Bitmap>(16, 0.75f, true)
    /**
     * Keys whose disk load returned nothing, so repeated visible-tile loads skip the disk; a key
     * leaves this set whenever a bitmap is cached for it, and the whole set is cleared on a
     * context change.
     */
    private val knownMissingTiles = HashSet<InfiniteTileKey>()
    /**
     * Guards tileCache, knownMissingTiles, currentDocumentId and currentPageId.
     */
    private val cacheLock = Any()

    /**
     * Null until setCanvasContext runs; contextSnapshot treats a null or blank value as having no
     * context.
     */
    private var currentDocumentId: String? = null
    private var currentPageId: String? = null

    /**
     * A queued write that owns its bitmap copy; its version is compared with
     * latestTileSaveVersions to decide whether it is still the newest write for its file.
     */
    private data class PendingTileSave(
        val key: InfiniteTileKey,
        val bitmap: Bitmap,
        val fileName: String,
        val version: Long
    )

    /**
     * The bitmap is either a private copy, which the queue takes over and recycles, or the live
     * cached tile when a synchronous fallback save is used.
     */
    private data class TileSaveRequest(
        val key: InfiniteTileKey,
        val bitmap: Bitmap,
        val fileName: String
    )

    /**
     * A bitmap's config can be null, and copy needs a real config, so ARGB_8888 is used in that
     * case.
     */
    private fun safeConfig(bitmap: Bitmap): Bitmap.Config {
        return bitmap.config ?: Bitmap.Config.ARGB_8888
    }

    /**
     * Returns a bitmap that Canvas can draw on; when a conversion happens, the input is recycled,
     * so the caller must use only the returned bitmap afterwards.
     */
    private fun ensureMutable(bitmap: Bitmap): Bitmap {
        if (bitmap.isMutable && bitmap.config != null) return bitmap
        return bitmap.copy(Bitmap.Config.ARGB_8888, true).also { converted ->
            if (converted != bitmap && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    /**
     * Returns null when either id is null or blank, which the public operations treat as "do
     * nothing".
     */
    private fun contextSnapshot(): CanvasContextSnapshot? = synchronized(cacheLock) {
        val docId = currentDocumentId
        val pageId = currentPageId
        if (docId.isNullOrBlank() || pageId.isNullOrBlank()) return null
        CanvasContextSnapshot(documentId = docId, pageId = pageId)
    }

    /**
     * Caller must already hold cacheLock.
     */
    private fun clearCacheLocked() {
        tileCache.clear()
        knownMissingTiles.clear()
    }

    private fun clearCache() {
        synchronized(cacheLock) {
            clearCacheLocked()
        }
    }

    fun clearMemoryCache() {
        clearCache()
    }

    /**
     * Waits for queued saves before switching, so every write for the previous page reaches disk
     * before the cache is dropped; passing the current document and page again keeps the cache as
     * it is.
     */
    suspend fun setCanvasContext(documentId: String, pageId: String) = withContext(Dispatchers.IO) {
        flushPendingTileSaves()
        synchronized(cacheLock) {
            if (currentDocumentId == documentId && currentPageId == pageId) return@withContext
            currentDocumentId = documentId
            currentPageId = pageId
            clearCacheLocked()
        }
    }

    /**
     * Example: document "d", page "p", key (-2, 3) gives "infinite_tile_d_p_-2_3".
     */
    private fun tileFileName(context: CanvasContextSnapshot, key: InfiniteTileKey): String {
        return "${TILE_PREFIX}${context.documentId}_${context.pageId}_${key.x}_${key.y}"
    }

    /**
     * Shared start of every tile file name for one page, used to list and delete that page's
     * tiles.
     */
    private fun tileFilePrefix(context: CanvasContextSnapshot): String {
        return "${TILE_PREFIX}${context.documentId}_${context.pageId}_"
    }

    private fun clearAllBackupFileName(backupId: String, key: InfiniteTileKey): String {
        return "${CLEAR_ALL_BACKUP_PREFIX}${backupId}_${key.x}_${key.y}"
    }

    /**
     * Removes the png, jpg and webp variants, since which extension is on disk is not tracked
     * here.
     */
    private fun deleteImageByBaseName(baseName: String) {
        val imageDir = File(context.filesDir, "images")
        File(imageDir, "$baseName.png").delete()
        File(imageDir, "$baseName.jpg").delete()
        File(imageDir, "$baseName.webp").delete()
    }

    /**
     * Deletes only the backup files for the listed keys; other backups under the same id are left
     * in place.
     */
    private fun clearAllBackupFiles(backupId: String, keys: List<InfiniteTileKey>) {
        keys.forEach { key ->
            deleteImageByBaseName(clearAllBackupFileName(backupId, key))
        }
    }

    /**
     * Example: prefix "infinite_tile_d_p_" and "infinite_tile_d_p_-2_3.png" strip to suffix
     * "-2_3"; the last underscore at index 2 gives x = -2 and y = 3. Splitting at the last
     * underscore lets negative numbers through, the index checks reject an empty x or y, and
     * non-numeric parts give null.
     */
    private fun parseTileKeyFromFileName(prefix: String, fileName: String): InfiniteTileKey? {
        if (!fileName.startsWith(prefix)) return null
        // A name without a dot is kept whole.
        val name = fileName.substringBeforeLast('.', fileName)
        if (!name.startsWith(prefix)) return null
        val suffix = name.removePrefix(prefix)
        val split = suffix.lastIndexOf('_')
        if (split <= 0 || split >= suffix.length - 1) return null
        val x = suffix.substring(0, split).toIntOrNull() ?: return null
        val y = suffix.substring(split + 1).toIntOrNull() ?: return null
        return InfiniteTileKey(x = x, y = y)
    }

    /**
     * Combines cached keys, which may include tiles not yet written to disk, with keys parsed from
     * this page's files; the set removes duplicates and keeps cached keys first.
     */
    private fun collectAllTileKeys(context: CanvasContextSnapshot): LinkedHashSet<InfiniteTileKey> {
        val keys = LinkedHashSet<InfiniteTileKey>()

        synchronized(cacheLock) {
            keys.addAll(tileCache.keys)
        }

        val imageDir = File(this.context.filesDir, "images")
        val prefix = tileFilePrefix(context)
        imageDir.listFiles()?.forEach { file ->
            val key = parseTileKeyFromFileName(prefix, file.name)
            if (key != null) {
                keys.add(key)
            }
        }

        return keys
    }

    /**
     * Marks the key as present and trims the cache, which may evict another tile.
     */
    private fun cacheTile(key: InfiniteTileKey, bitmap: Bitmap) {
        synchronized(cacheLock) {
            tileCache[key] = bitmap
            knownMissingTiles.remove(key)
            trimCacheLocked()
        }
    }

    /**
     * With access order, the iterator's first entry is the least recently used tile. Evicted
     * bitmaps are not recycled here, so render items and save requests built earlier can still
     * reference them. At 1024 x 1024 x 4 bytes each, 40 ARGB_8888 tiles hold about 160 MiB.
     */
    private fun trimCacheLocked() {
        while (tileCache.size > MAX_CACHE_SIZE) {
            val iterator = tileCache.entries.iterator()
            if (!iterator.hasNext()) break
            iterator.next()
            iterator.remove()
        }
    }

    /**
     * Checks the cache, then the missing set, then disk. The lock is released during disk I/O, so
     * the cache is checked again before the loaded bitmap is stored.
     */
    private suspend fun loadTileIfExists(key: InfiniteTileKey): Bitmap? {
        synchronized(cacheLock) {
            tileCache[key]?.let { return it }
            if (key in knownMissingTiles) return null
        }

        val canvasContext = contextSnapshot() ?: return null
        val fileName = tileFileName(canvasContext, key)
        // If a save for this file is still queued or running, it is waited for so the read sees
        // the newest content rather than an older file.
        if (synchronized(tileSaveLock) { latestTileSaveVersions.containsKey(fileName) }) {
            flushPendingTileSaves()
        }
        // A failed load marks the key as missing, so later calls return early without touching the
        // disk.
        val loaded = persistenceManager.loadImage(fileName) ?: run {
            synchronized(cacheLock) {
                knownMissingTiles.add(key)
            }
            return null
        }
        val mutable = ensureMutable(loaded)

        synchronized(cacheLock) {
            val cached = tileCache[key]
            if (cached != null) {
                // Another load won the race; drop our copy
                if (!mutable.isRecycled) {
                    mutable.recycle()
                }
                // Another caller cached this key during the disk read; its bitmap is returned so
                // every caller edits the same bitmap.
                return cached
            }
            tileCache[key] = mutable
            knownMissingTiles.remove(key)
            trimCacheLocked()
        }
        return mutable
    }

    /**
     * Never returns null: it returns the existing tile or a new transparent 1024 x 1024 tile. The
     * bitmap allocation can throw OutOfMemoryError, which the callers catch.
     */
    private suspend fun getEditableTile(key: InfiniteTileKey): Bitmap {
        loadTileIfExists(key)?.let { return it }

        val newBitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.TRANSPARENT)
        }
        // Checked again under the lock because another caller may have created the tile since the
        // load returned null.
        val tile = synchronized(cacheLock) {
            tileCache[key]?.let { cached ->
                return@synchronized cached
            }
            tileCache[key] = newBitmap
            knownMissingTiles.remove(key)
            trimCacheLocked()
            newBitmap
        }
        if (tile !== newBitmap && !newBitmap.isRecycled) {
            newBitmap.recycle()
        }
        return tile
    }

    /**
     * Inclusive tile indices with floor division; bounds from -10 to 1030 give columns
     * floor(-10/1024) = -1 through floor(1030/1024) = 1, so three columns.
     */
    private fun tileRangeForBounds(bounds: RectF): IntRangePair {
        val left = floor(bounds.left / TILE_SIZE).toInt()
        val right = floor(bounds.right / TILE_SIZE).toInt()
        val top = floor(bounds.top / TILE_SIZE).toInt()
        val bottom = floor(bounds.bottom / TILE_SIZE).toInt()
        return IntRangePair(left = left, right = right, top = top, bottom = bottom)
    }

    /**
     * Inverted ranges count as zero, and Long keeps very large bounds from overflowing Int;
     * columns -1..1 and rows 0..1 give 3 * 2 = 6.
     */
    private fun tileCount(range: IntRangePair): Long {
        val widthTiles = (range.right - range.left + 1).coerceAtLeast(0)
        val heightTiles = (range.bottom - range.top + 1).coerceAtLeast(0)
        return widthTiles.toLong() * heightTiles.toLong()
    }

    /**
     * Null tells the caller to abandon undo snapshots for the whole operation instead of failing
     * it.
     */
    private fun snapshotCopy(bitmap: Bitmap): Bitmap? {
        if (bitmap.isRecycled) return null
        return try {
            bitmap.copy(safeConfig(bitmap), true)
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "Snapshot copy OOM; disable undo snapshots for this operation", e)
            null
        } catch (t: Throwable) {
            Log.w(TAG, "Snapshot copy failed; disable undo snapshots for this operation", t)
            null
        }
    }

    /**
     * Null tells the caller to save the live tile synchronously, since no private copy could be
     * made for the queue.
     */
    private fun tileSaveCopy(bitmap: Bitmap): Bitmap? {
        if (bitmap.isRecycled) return null
        return try {
            bitmap.copy(safeConfig(bitmap), true)
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "Tile save copy OOM; falling back to synchronous tile save", e)
            null
        } catch (t: Throwable) {
            Log.w(TAG, "Tile save copy failed; falling back to synchronous tile save", t)
            null
        }
    }

    /**
     * Synchronous save path. One request is saved directly; more run in batches of two, with each
     * batch finishing before the next starts, so five requests run as 2, 2, 1. Bitmaps are not
     * recycled here because fallback requests reference live cached tiles. Returns elapsed
     * milliseconds.
     */
    private suspend fun saveTileImages(requests: List<TileSaveRequest>, caller: String): Float {
        if (requests.isEmpty()) return 0f
        val startTime = CanvasPerfLogger.nowNs()
        if (requests.size == 1) {
            saveTileImage(requests.first(), caller)
        } else {
            coroutineScope {
                // Save in small parallel batches to bound concurrent disk writes
                requests.chunked(MAX_PARALLEL_TILE_SAVES).forEach { batch ->
                    batch.map { request -> async { saveTileImage(request, caller) } }.awaitAll()
                }
            }
        }
        val elapsedMs = CanvasPerfLogger.elapsedMs(startTime)
        return elapsedMs
    }

    /**
     * Failures are logged and not thrown, so one failed tile does not cancel the other saves in
     * its batch.
     */
    private suspend fun saveTileImage(request: TileSaveRequest, caller: String) {
        try {
            if (!persistenceManager.saveImage(request.bitmap, request.fileName)) {
                Log.e(TAG, "Persist tile failed in $caller for key=${request.key}")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Persist tile failed in $caller for key=${request.key}", t)
        }
    }

    private fun recycleBitmap(bitmap: Bitmap) {
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    /**
     * Idle means nothing is queued and the worker has no save in progress; caller holds
     * tileSaveLock.
     */
    private fun isTileSaveIdleLocked(): Boolean {
        return pendingTileSaves.isEmpty() && activeTileSaveCount == 0
    }

    /**
     * Completes the deferred that flushPendingTileSaves waits on.
     */
    private fun completeTileSaveIdleIfNeededLocked() {
        if (isTileSaveIdleLocked() && !tileSaveIdle.isCompleted) {
            tileSaveIdle.complete(Unit)
        }
    }

    /**
     * Starts a worker only if none is active; the worker clears tileSaveWorkerJob under the lock
     * when the queue empties, so the next enqueue starts a fresh one.
     */
    private fun ensureTileSaveWorkerLocked() {
        if (tileSaveWorkerJob?.isActive == true) return
        tileSaveWorkerJob = tileSaveScope.launch {
            processTileSaveQueue()
        }
    }

    /**
     * The queue takes ownership of the request bitmaps. Each request gets a new, higher version,
     * recorded as the latest for its file. Because the queue is keyed by file name, an unsaved
     * older copy for the same file is replaced and recycled, and the entry keeps its original
     * queue position. Returns the number of requests accepted.
     */
    private fun enqueueTileSaves(requests: List<TileSaveRequest>, caller: String): Int {
        if (requests.isEmpty()) return 0

        synchronized(tileSaveLock) {
            // A new deferred is created before anything is queued, so a flush that starts after
            // this returns waits for these saves.
            if (tileSaveIdle.isCompleted) {
                tileSaveIdle = CompletableDeferred()
            }

            requests.forEach { request ->
                val version = nextTileSaveVersion + 1L
                nextTileSaveVersion = version
                latestTileSaveVersions[request.fileName] = version
                val replaced = pendingTileSaves.put(
                    request.fileName,
                    PendingTileSave(
                        key = request.key,
                        bitmap = request.bitmap,
                        fileName = request.fileName,
                        version = version
                    )
                )
                if (replaced != null) {
                    recycleBitmap(replaced.bitmap)
                }
            }
            val queueSize = pendingTileSaves.size
            ensureTileSaveWorkerLocked()
        }
        return requests.size
    }

    /**
     * Takes the oldest queued entry and counts it as active before releasing the lock, so an idle
     * check never sees an empty queue while a save is still running. The loop ends only when the
     * queue is found empty under the lock.
     */
    private suspend fun processTileSaveQueue() {
        while (true) {
            val item = synchronized(tileSaveLock) {
                val iterator = pendingTileSaves.entries.iterator()
                if (!iterator.hasNext()) {
                    tileSaveWorkerJob = null
                    completeTileSaveIdleIfNeededLocked()
                    return
                }
                val next = iterator.next().value
                iterator.remove()
                activeTileSaveCount += 1
                next
            }

            try {
                // Skip saves superseded by a newer request for the same file
                val shouldSave = synchronized(tileSaveLock) {
                    // Example: the worker takes version 3 for a file, then version 5 for the same
                    // file is queued; 3 no longer matches the latest, so it is skipped and 5 is
                    // written later.
                    latestTileSaveVersions[item.fileName] == item.version
                }

                if (shouldSave) {
                    CanvasPerfLogger.nowNs()
                    saveTileImage(
                        TileSaveRequest(
                            key = item.key,
                            bitmap = item.bitmap,
                            fileName = item.fileName
                        ),
                        caller = "tileSaveQueue"
                    )
                }
            } finally {
                // The worker owns queued copies, so each one is recycled whether it was saved,
                // skipped or failed.
                recycleBitmap(item.bitmap)
                synchronized(tileSaveLock) {
                    activeTileSaveCount -= 1
                    // The version entry is dropped only when this was the newest write and nothing
                    // newer is queued, so loadTileIfExists stops waiting for that file once disk
                    // holds its latest content.
                    if (
                        latestTileSaveVersions[item.fileName] == item.version &&
                        !pendingTileSaves.containsKey(item.fileName)
                    ) {
                        latestTileSaveVersions.remove(item.fileName)
                    }
                    completeTileSaveIdleIfNeededLocked()
                }
            }
        }
    }

    /**
     * Loops because saves queued during the wait create a new deferred; it returns only after an
     * idle state is seen under the lock. It does not start the worker itself.
     */
    suspend fun flushPendingTileSaves() {
        val flushStartedAt = CanvasPerfLogger.nowNs()
        var loggedWaitStart = false
        var queueSize = 0
        var activeSaves = 0
        while (true) {
            val idleDeferred = synchronized(tileSaveLock) {
                if (isTileSaveIdleLocked()) {
                    null
                } else {
                    if (!loggedWaitStart) {
                        queueSize = pendingTileSaves.size
                        activeSaves = activeTileSaveCount
                    }
                    tileSaveIdle
                }
            } ?: break
            loggedWaitStart = true
            idleDeferred.await()
        }
    }

    /**
     * Returns only tiles that exist in the cache or on disk; missing ones are skipped, not
     * created. Each item's left and top are world coordinates, for example key (-1, 0) gives left
     * -1024 and top 0. The bitmaps stay owned by the cache.
     */
    suspend fun loadVisibleTiles(worldBounds: RectF): List<InfiniteTileRenderItem> = withContext(Dispatchers.IO) {
        if (contextSnapshot() == null) return@withContext emptyList()
        if (worldBounds.width() <= 0f || worldBounds.height() <= 0f) return@withContext emptyList()

        val range = tileRangeForBounds(worldBounds)
        val items = ArrayList<InfiniteTileRenderItem>()

        for (y in range.top..range.bottom) {
            for (x in range.left..range.right) {
                val key = InfiniteTileKey(x, y)
                val bitmap = loadTileIfExists(key) ?: continue
                items += InfiniteTileRenderItem(
                    key = key,
                    bitmap = bitmap,
                    left = x * TILE_SIZE.toFloat(),
                    top = y * TILE_SIZE.toFloat()
                )
            }
        }

        items
    }

    /**
     * Draws one operation across every tile its bounds touch, queues saves for them, and returns
     * before and after copies for undo. Both lists are empty when snapshots are off, too many
     * tiles are touched, or any copy fails.
     */
    suspend fun applyOperation(
        operation: DrawOperation,
        operationBounds: RectF,
        captureSnapshots: Boolean = true
    ): InfiniteTileMutation = withContext(Dispatchers.IO) {
        val operationStartedAt = CanvasPerfLogger.nowNs()
        val canvasContext = contextSnapshot() ?: return@withContext InfiniteTileMutation(emptyList(), emptyList())
        // Rounds the right and bottom edges up and adds one pixel, so a stroke ending at world x
        // 2047.3 becomes 2049 and also reaches column 2.
        val bounds = RectF(operationBounds).apply {
            right = ceil(right) + 1f
            bottom = ceil(bottom) + 1f
        }
        val range = tileRangeForBounds(bounds)
        // Snapshots are taken only for at most 12 tiles; a 4 x 4 area of 16 tiles returns no undo
        // data.
        val canCaptureSnapshots = captureSnapshots && tileCount(range) <= MAX_SNAPSHOT_TILE_COUNT
        val snapshotsBefore = mutableListOf<InfiniteTileSnapshot>()
        val snapshotsAfter = mutableListOf<InfiniteTileSnapshot>()
        val queuedSaves = mutableListOf<TileSaveRequest>()
        val fallbackSaves = mutableListOf<TileSaveRequest>()
        var snapshotCaptureFailed = !canCaptureSnapshots
        val tileCountForLog = tileCount(range)

        rows@ for (y in range.top..range.bottom) {
            for (x in range.left..range.right) {
                val key = InfiniteTileKey(x, y)

                // Running out of memory while getting a tile stops the whole operation, but tiles
                // already drawn still get their saves queued below.
                val tile = try {
                    getEditableTile(key)
                } catch (e: OutOfMemoryError) {
                    Log.e(TAG, "Create/edit tile OOM in applyOperation", e)
                    break@rows
                }

                if (!snapshotCaptureFailed) {
                    val beforeCopy = snapshotCopy(tile)
                    if (beforeCopy == null) {
                        snapshotCaptureFailed = true
                        // Both lists are emptied so a partial set of undo copies is never
                        // returned.
                        snapshotsBefore.clear()
                        snapshotsAfter.clear()
                    } else {
                        snapshotsBefore += InfiniteTileSnapshot(key = key, bitmap = beforeCopy)
                    }
                }

                try {
                    Canvas(tile).apply {
                        save()
                        // Maps world coordinates to tile pixels: world x 1500 on tile column 1
                        // lands at 1500 - 1024 = 476.
                        translate(-x * TILE_SIZE.toFloat(), -y * TILE_SIZE.toFloat())
                        operation.drawOnAndroidCanvas(this)
                        restore()
                    }
                } catch (e: OutOfMemoryError) {
                    Log.e(TAG, "Draw operation OOM in applyOperation", e)
                    break@rows
                } catch (t: Throwable) {
                    Log.e(TAG, "Draw operation failed in applyOperation", t)
                    // Other drawing errors skip only this tile, which gets no after copy and no
                    // save.
                    continue
                }

                if (!snapshotCaptureFailed) {
                    val afterCopy = snapshotCopy(tile)
                    if (afterCopy == null) {
                        snapshotCaptureFailed = true
                        snapshotsBefore.clear()
                        snapshotsAfter.clear()
                    } else {
                        snapshotsAfter += InfiniteTileSnapshot(key = key, bitmap = afterCopy)
                    }
                }

                val fileName = tileFileName(canvasContext, key)
                // The queue writes a private copy so later edits to the live tile cannot change
                // the image being saved; if the copy fails, the live tile is saved synchronously
                // below.
                val backgroundSaveCopy = tileSaveCopy(tile)
                if (backgroundSaveCopy == null) {
                    fallbackSaves += TileSaveRequest(
                        key = key,
                        bitmap = tile,
                        fileName = fileName
                    )
                } else {
                    queuedSaves += TileSaveRequest(
                        key = key,
                        bitmap = backgroundSaveCopy,
                        fileName = fileName
                    )
                }
            }
        }

        val saveTileImagesStartedAt = CanvasPerfLogger.nowNs()
        // Queued saves are registered first; then, when fallback saves exist, the queue is drained
        // so an older queued write for a file cannot land after the synchronous save of that file.
        enqueueTileSaves(queuedSaves, caller = "applyOperation")
        CanvasPerfLogger.elapsedMs(saveTileImagesStartedAt)
        if (fallbackSaves.isNotEmpty()) {
            flushPendingTileSaves()
        }
        saveTileImages(fallbackSaves, caller = "applyOperationFallback")
        // The caller owns the snapshot bitmaps and releases them with releaseMutationResources.
        InfiniteTileMutation(
            before = snapshotsBefore,
            after = snapshotsAfter
        )
    }

    /**
     * Same flow as applyOperation, except that the path is erased from each touched tile instead
     * of drawn.
     */
    suspend fun clearPath(
        path: Path,
        operationBounds: RectF,
        captureSnapshots: Boolean = true
    ): InfiniteTileMutation = withContext(Dispatchers.IO) {
        val canvasContext = contextSnapshot() ?: return@withContext InfiniteTileMutation(emptyList(), emptyList())
        val bounds = RectF(operationBounds).apply {
            right = ceil(right) + 1f
            bottom = ceil(bottom) + 1f
        }
        val range = tileRangeForBounds(bounds)
        val canCaptureSnapshots = captureSnapshots && tileCount(range) <= MAX_SNAPSHOT_TILE_COUNT
        val snapshotsBefore = mutableListOf<InfiniteTileSnapshot>()
        val snapshotsAfter = mutableListOf<InfiniteTileSnapshot>()
        val queuedSaves = mutableListOf<TileSaveRequest>()
        val fallbackSaves = mutableListOf<TileSaveRequest>()
        var snapshotCaptureFailed = !canCaptureSnapshots

        // Erases the pixels covered by the path
        val clearPaint = Paint().apply {
            color = Color.TRANSPARENT
            style = Paint.Style.FILL
            isAntiAlias = true
            // CLEAR mode makes every pixel under the path fully transparent, whatever the paint
            // color.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        rows@ for (y in range.top..range.bottom) {
            for (x in range.left..range.right) {
                val key = InfiniteTileKey(x, y)

                val tile = try {
                    getEditableTile(key)
                } catch (e: OutOfMemoryError) {
                    Log.e(TAG, "Create/edit tile OOM in clearPath", e)
                    break@rows
                }

                if (!snapshotCaptureFailed) {
                    val beforeCopy = snapshotCopy(tile)
                    if (beforeCopy == null) {
                        snapshotCaptureFailed = true
                        snapshotsBefore.clear()
                        snapshotsAfter.clear()
                    } else {
                        snapshotsBefore += InfiniteTileSnapshot(key = key, bitmap = beforeCopy)
                    }
                }

                try {
                    Canvas(tile).apply {
                        save()
                        translate(-x * TILE_SIZE.toFloat(), -y * TILE_SIZE.toFloat())
                        // The path is in world coordinates and is shifted by the same translation
                        // used for drawing.
                        drawPath(path, clearPaint)
                        restore()
                    }
                } catch (e: OutOfMemoryError) {
                    Log.e(TAG, "Clear path OOM", e)
                    break@rows
                } catch (t: Throwable) {
                    Log.e(TAG, "Clear path failed", t)
                    continue
                }

                if (!snapshotCaptureFailed) {
                    val afterCopy = snapshotCopy(tile)
                    if (afterCopy == null) {
                        snapshotCaptureFailed = true
                        snapshotsBefore.clear()
                        snapshotsAfter.clear()
                    } else {
                        snapshotsAfter += InfiniteTileSnapshot(key = key, bitmap = afterCopy)
                    }
                }

                val fileName = tileFileName(canvasContext, key)
                val backgroundSaveCopy = tileSaveCopy(tile)
                if (backgroundSaveCopy == null) {
                    fallbackSaves += TileSaveRequest(
                        key = key,
                        bitmap = tile,
                        fileName = fileName
                    )
                } else {
                    queuedSaves += TileSaveRequest(
                        key = key,
                        bitmap = backgroundSaveCopy,
                        fileName = fileName
                    )
                }
            }
        }

        enqueueTileSaves(queuedSaves, caller = "clearPath")
        saveTileImages(fallbackSaves, caller = "clearPathFallback")
        InfiniteTileMutation(
            before = snapshotsBefore,
            after = snapshotsAfter
        )
    }

    /**
     * Each snapshot is copied before caching, so the mutation's own bitmaps stay usable for later
     * undo or redo; the copy becomes the live tile and is persisted. An empty list changes
     * nothing.
     */
    suspend fun restoreSnapshots(snapshots: List<InfiniteTileSnapshot>): Unit = withContext(Dispatchers.IO) {
        val canvasContext = contextSnapshot() ?: return@withContext
        val snapshotSaves = mutableListOf<TileSaveRequest>()
        val fallbackSaves = mutableListOf<TileSaveRequest>()
        snapshots.forEach { snapshot ->
            val restored = snapshot.bitmap.copy(safeConfig(snapshot.bitmap), true)
            cacheTile(snapshot.key, restored)
            val fileName = tileFileName(canvasContext, snapshot.key)
            val backgroundSaveCopy = tileSaveCopy(restored)
            if (backgroundSaveCopy == null) {
                fallbackSaves += TileSaveRequest(
                    key = snapshot.key,
                    bitmap = restored,
                    fileName = fileName
                )
            } else {
                snapshotSaves += TileSaveRequest(
                    key = snapshot.key,
                    bitmap = backgroundSaveCopy,
                    fileName = fileName
                )
            }
        }

        enqueueTileSaves(snapshotSaves, caller = "restoreSnapshots")
        saveTileImages(fallbackSaves, caller = "restoreSnapshotsFallback")
    }

    /**
     * Restores from in-memory snapshots if present (clearing the whole page first), otherwise
     * from the disk backup. The backup files are left in place and are deleted by
     * releaseMutationResources.
     */
    suspend fun restoreClearAllBackup(
        mutation: InfiniteTileMutation
    ): Boolean = withContext(Dispatchers.IO) {
        val canvasContext = contextSnapshot() ?: return@withContext false

        // In-memory path: the page is wiped first, so tiles drawn after the clear and missing from
        // the snapshot are removed, then every snapshot is written back.
        if (mutation.before.isNotEmpty()) {
            flushPendingTileSaves()
            clearAllTilesInternal(canvasContext)
            val snapshotSaves = mutableListOf<TileSaveRequest>()
            val fallbackSaves = mutableListOf<TileSaveRequest>()
            mutation.before.forEach { snapshot ->
                val restored = snapshot.bitmap.copy(safeConfig(snapshot.bitmap), true)
                cacheTile(snapshot.key, restored)
                val fileName = tileFileName(canvasContext, snapshot.key)
                val backgroundSaveCopy = tileSaveCopy(restored)
                if (backgroundSaveCopy == null) {
                    fallbackSaves += TileSaveRequest(
                        key = snapshot.key,
                        bitmap = restored,
                        fileName = fileName
                    )
                } else {
                    snapshotSaves += TileSaveRequest(
                        key = snapshot.key,
                        bitmap = backgroundSaveCopy,
                        fileName = fileName
                    )
                }
            }
            enqueueTileSaves(snapshotSaves, caller = "restoreClearAllBackup")
            saveTileImages(fallbackSaves, caller = "restoreClearAllBackupFallback")
            return@withContext true
        }

        // The disk backup is loaded in full before the page is cleared.
        restoreClearAllBackupFromDisk(mutation)
    }

    /**
     * Returns false without a backup id or context, and true without touching the page when there
     * are no keys. Every backup tile is loaded before anything is cleared, so a failed load leaves
     * the current page intact.
     */
    private suspend fun restoreClearAllBackupFromDisk(
        mutation: InfiniteTileMutation
    ): Boolean {
        val backupId = mutation.clearAllBackupId ?: return false
        val backupTileKeys = mutation.clearAllBackupTileKeys
        val current = contextSnapshot() ?: return false
        if (backupTileKeys.isEmpty()) return true

        val loadedBackupTiles = ArrayList<Pair<InfiniteTileKey, Bitmap>>(backupTileKeys.size)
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
            // Converted to mutable because restored tiles become live cached tiles that later
            // operations draw on.
            loadedBackupTiles.add(key to ensureMutable(bitmap))
        }

        // Runs only once every backup tile is in memory.
        flushPendingTileSaves()
        clearAllTilesInternal(current)
        val asyncRequests = ArrayList<TileSaveRequest>()
        val fallbackImmediateRequests = ArrayList<TileSaveRequest>()
        loadedBackupTiles.forEach { (key, bitmap) ->
            cacheTile(key, bitmap)
            val fileName = tileFileName(current, key)
            val saveCopy = tileSaveCopy(bitmap)
            if (saveCopy == null) {
                fallbackImmediateRequests.add(
                    TileSaveRequest(
                        key = key,
                        bitmap = bitmap,
                        fileName = fileName
                    )
                )
            } else {
                asyncRequests.add(
                    TileSaveRequest(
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

    /**
     * Call only once the mutation will not be restored again: it recycles all snapshot bitmaps
     * and, for a clear-all mutation with an id and keys, deletes its backup files. The tile cache
     * is not touched.
     */
    fun releaseMutationResources(mutation: InfiniteTileMutation) {
        mutation.before.forEach { snapshot ->
            if (!snapshot.bitmap.isRecycled) {
                snapshot.bitmap.recycle()
            }
        }
        mutation.after.forEach { snapshot ->
            if (!snapshot.bitmap.isRecycled) {
                snapshot.bitmap.recycle()
            }
        }
        if (mutation.type == InfiniteTileMutationType.CLEAR_ALL) {
            val backupId = mutation.clearAllBackupId
            if (!backupId.isNullOrBlank() && mutation.clearAllBackupTileKeys.isNotEmpty()) {
                clearAllBackupFiles(backupId, mutation.clearAllBackupTileKeys)
            }
        }
    }

    /**
     * Clears the page with one of three kinds of undo data. Up to maxSnapshotTileCount tiles (12)
     * are kept as in-memory copies; up to maxDiskBackupTileCount (160) are written to backup files
     * under a random id; beyond that, the page is cleared and null is returned. For example, 50
     * tiles use the disk backup and 200 give null. Any failed load, copy or backup write also
     * clears the page and returns null; an empty page gives an empty clear-all mutation.
     */
    suspend fun clearAllTilesWithUndo(
        maxSnapshotTileCount: Int = MAX_SNAPSHOT_TILE_COUNT,
        maxDiskBackupTileCount: Int = MAX_CLEAR_ALL_DISK_BACKUP_TILE_COUNT
    ): InfiniteTileMutation? = withContext(Dispatchers.IO) {
        val startedAt = CanvasPerfLogger.nowNs()
        val flushStartedAt = CanvasPerfLogger.nowNs()
        // Waiting here makes the files on disk reflect every queued edit before keys are collected
        // and tiles are read for backup.
        flushPendingTileSaves()
        CanvasPerfLogger.elapsedMs(flushStartedAt)
        val canvasContext = contextSnapshot()
            ?: return@withContext InfiniteTileMutation(emptyList(), emptyList(), InfiniteTileMutationType.CLEAR_ALL)
        val collectStartedAt = CanvasPerfLogger.nowNs()
        val allKeys = collectAllTileKeys(canvasContext)
        CanvasPerfLogger.elapsedMs(collectStartedAt)
        if (allKeys.isEmpty()) {
            val clearWithoutUndoStartedAt = CanvasPerfLogger.nowNs()
            clearAllTilesInternal(canvasContext)
            return@withContext InfiniteTileMutation(emptyList(), emptyList(), InfiniteTileMutationType.CLEAR_ALL)
        }

        if (allKeys.size > maxSnapshotTileCount) {
            if (allKeys.size > maxDiskBackupTileCount) {
                Log.w(
                    TAG,
                    "Skip clear-all undo backup: tileCount=${allKeys.size}, diskLimit=$maxDiskBackupTileCount"
                )
                val clearWithoutUndoStartedAt = CanvasPerfLogger.nowNs()
                clearAllTilesInternal(canvasContext)
                return@withContext null
            }

            // Too many tiles to hold in memory: back them up to disk instead
            val backupId = UUID.randomUUID().toString()
            val backupKeys = ArrayList<InfiniteTileKey>(allKeys.size)
            for (key in allKeys) {
                // backupKeys lists only the tiles already written, so exactly those partial
                // backups are deleted before the page is cleared without undo.
                val tile = loadTileIfExists(key) ?: run {
                    clearAllBackupFiles(backupId, backupKeys)
                    val clearWithoutUndoStartedAt = CanvasPerfLogger.nowNs()
                    clearAllTilesInternal(canvasContext)
                    return@withContext null
                }
                val saved = try {
                    persistenceManager.saveImage(tile, clearAllBackupFileName(backupId, key))
                } catch (t: Throwable) {
                    Log.e(TAG, "Save clear-all backup failed for key=$key", t)
                    false
                }
                if (!saved) {
                    clearAllBackupFiles(backupId, backupKeys)
                    val clearWithoutUndoStartedAt = CanvasPerfLogger.nowNs()
                    clearAllTilesInternal(canvasContext)
                    return@withContext null
                }
                backupKeys.add(key)
            }

            val clearWithoutUndoStartedAt = CanvasPerfLogger.nowNs()
            clearAllTilesInternal(canvasContext)
            return@withContext InfiniteTileMutation(
                before = emptyList(),
                after = emptyList(),
                type = InfiniteTileMutationType.CLEAR_ALL,
                clearAllBackupId = backupId,
                clearAllBackupTileKeys = backupKeys
            )
        }

        // In-memory path: each tile is copied so the backup survives the page being cleared.
        val backup = ArrayList<InfiniteTileSnapshot>(allKeys.size)
        for (key in allKeys) {
            val tile = loadTileIfExists(key) ?: run {
                backup.forEach { snapshot ->
                    if (!snapshot.bitmap.isRecycled) {
                        snapshot.bitmap.recycle()
                    }
                }
                val clearWithoutUndoStartedAt = CanvasPerfLogger.nowNs()
                clearAllTilesInternal(canvasContext)
                return@withContext null
            }
            val copy = snapshotCopy(tile) ?: run {
                backup.forEach { snapshot ->
                    if (!snapshot.bitmap.isRecycled) {
                        snapshot.bitmap.recycle()
                    }
                }
                val clearWithoutUndoStartedAt = CanvasPerfLogger.nowNs()
                clearAllTilesInternal(canvasContext)
                return@withContext null
            }
            backup.add(InfiniteTileSnapshot(key = key, bitmap = copy))
        }

        val clearWithUndoStartedAt = CanvasPerfLogger.nowNs()
        clearAllTilesInternal(canvasContext)
        InfiniteTileMutation(
            before = backup,
            after = emptyList(),
            type = InfiniteTileMutationType.CLEAR_ALL
        )
    }

    /**
     * Drops the whole cache, including missing marks, then deletes every file with this page's
     * prefix, whatever its extension. Queued saves are not cancelled, so the callers wait for them
     * first to keep a pending write from recreating a deleted file.
     */
    private fun clearAllTilesInternal(canvasContext: CanvasContextSnapshot) {
        clearCache()
        val imageDir = File(context.filesDir, "images")
        val prefix = tileFilePrefix(canvasContext)
        imageDir.listFiles()?.forEach { file ->
            if (file.name.startsWith(prefix)) {
                file.delete()
            }
        }
    }

    /**
     * Clears the current page with no undo data, after waiting for queued saves.
     */
    suspend fun clearAllTiles() = withContext(Dispatchers.IO) {
        flushPendingTileSaves()
        val canvasContext = contextSnapshot() ?: return@withContext
        clearAllTilesInternal(canvasContext)
    }

    /**
     * Inclusive tile index bounds on both axes.
     */
    private data class IntRangePair(
        val left: Int,
        val right: Int,
        val top: Int,
        val bottom: Int
    )

    companion object {
        /**
         * Width and height of a tile in pixels, and the number of world units per grid step.
         */
        const val TILE_SIZE = 1024
        /**
         * Tile count above which the least recently used tiles are evicted.
         */
        private const val MAX_CACHE_SIZE = 40
        private const val TILE_PREFIX = "infinite_tile_"
        private const val CLEAR_ALL_BACKUP_PREFIX = "infinite_clear_backup_"
        private const val TAG = "InfiniteTileManager"
        /**
         * Default maximum number of tiles for which undo copies are kept in memory.
         */
        private const val MAX_SNAPSHOT_TILE_COUNT = 12
        /**
         * Maximum number of tiles a clear-all backs up to disk before giving up on undo.
         */
        private const val MAX_CLEAR_ALL_DISK_BACKUP_TILE_COUNT = 160
        /**
         * Number of synchronous saves run at once in saveTileImages.
         */
        private const val MAX_PARALLEL_TILE_SAVES = 2
        private const val TILE_SAVE_SLOW_THRESHOLD_MS = 16f
    }

    /**
     * With SupervisorJob, a failed worker does not cancel this scope, so later enqueues can still
     * start new workers.
     */
    private val tileSaveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tileSaveLock = Any()
    /**
     * Keyed by file name, so each file has at most one queued write; insertion order is processing
     * order.
     */
    private val pendingTileSaves = LinkedHashMap<String, PendingTileSave>()
    /**
     * Latest assigned version per file; present while any save for that file is queued or running.
     */
    private val latestTileSaveVersions = HashMap<String, Long>()
    private var tileSaveWorkerJob: Job? = null
    private var nextTileSaveVersion = 0L
    private var activeTileSaveCount = 0
    /**
     * Starts completed, so a flush with nothing queued returns at once.
     */
    private var tileSaveIdle: CompletableDeferred<Unit> = CompletableDeferred<Unit>().apply {
        complete(Unit)
    }
}
