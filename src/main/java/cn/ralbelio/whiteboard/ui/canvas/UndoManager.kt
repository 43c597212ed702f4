/*
 * Keeps a linear undo/redo history of up to 30 bitmaps, while a background IO coroutine saves each
 * new snapshot to the store and deletes discarded ones, so only a bounded number and size of
 * bitmaps stay in memory. Public suspending calls are serialized by the operations mutex, and all
 * shared fields are guarded by stateLock. The writer is woken through a conflated channel, and
 * callers wait on the changed deferred, which is completed and replaced on every state change.
 * Incrementing generation in clearHistory or close makes any in-flight operation abort with
 * CancellationException.
 */
package cn.ralbelio.whiteboard.ui.canvas

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 撤销/重做管理器
 * 
 * 最多保留30步历史；快照在后台写入存储，内存中只保留有限数量的 Bitmap，
 * 需要时再从存储中读回
 */
class UndoManager internal constructor(
    private val store: UndoSnapshotStore,
    coroutineScope: CoroutineScope,
    private val maxResidentBytes: Long,
    private val maxResidentCount: Int = 3,
) {
    /**
     * The memory budget is an eighth of the heap limit, clamped to 32–96 MiB. For example, a 512
     * MiB heap gives 64 MiB, and a 192 MiB heap gives 24 MiB, which is raised to 32.
     */
    constructor(context: Context, coroutineScope: CoroutineScope) : this(
        FileUndoSnapshotStore(context.applicationContext),
        coroutineScope,
        (Runtime.getRuntime().maxMemory() / 8).coerceIn(32L * 1024L * 1024L, 96L * 1024L * 1024L),
    )

    /**
     * bitmap is null when the snapshot lives only in the store.
     */
    private class Entry(
        val key: String,
        val bytes: Long,
        var bitmap: Bitmap?,
    ) {
        // This is a least-recently-used stamp taken from clock.
        var access: Long = 0
        var saved: Boolean = false
        // An entry with a recorded failure is skipped by the writer until makeRoom clears the
        // failure.
        var failure: Throwable? = null
    }

    companion object {
        private const val MAX_HISTORY = 30
    }

    data class Stats(
        val historyCount: Int,
        val residentCount: Int,
        val residentBytes: Long,
        val unsavedCount: Int,
    )

    private val stateLock = Any()
    private val operations = Mutex()
    private val history = ArrayList<Entry>()
    /**
     * A value of -1 means the history is empty.
     */
    private var index = -1
    private var clock = 0L
    /**
     * This is bumped by clearHistory and close, so operations that captured an older value give
     * up.
     */
    private var generation = 0L
    private var closed = false
    private var trimRequested = false
    /**
     * This stays true from a trim or clear until the writer has nothing left, so flushSaveQueue
     * keeps waiting.
     */
    private var cleaning = false
    /**
     * This is the entry whose bitmap is being written, and its bitmap must not be nulled
     * meanwhile.
     */
    private var writing: Entry? = null
    private val garbage = ArrayDeque<String>()
    private var changed = CompletableDeferred<Unit>()
    /**
     * Conflated, so many wake-ups sent before the writer runs collapse into one pass.
     */
    private val wakeWriter = Channel<Unit>(Channel.CONFLATED)

    // 后台写入协程：依次保存未保存的快照并删除已丢弃的快照，结束时关闭存储
    private val writer = coroutineScope.launch(Dispatchers.IO) {
        try {
            while (!closed) {
                // After close() closes the channel, this ends the loop.
                if (wakeWriter.receiveCatching().isClosed) break
                while (true) {
                    // Work is chosen under the lock, and the store I/O happens outside it so other
                    // calls are not blocked. Deletions only start once no unsaved snapshot is
                    // left.
                    val (work, bitmap, delete) = synchronized(stateLock) {
                        if (trimRequested) {
                            trimRequested = false
                            cleaning = true
                        }
                        val work = history.firstOrNull { it.bitmap != null && !it.saved && it.failure == null }
                        writing = work
                        val delete = if (work == null) garbage.removeFirstOrNull() else null
                        if (work == null && delete == null) {
                            cleaning = false
                            notifyChangedLocked()
                        }
                        Triple(work, work?.bitmap, delete)
                    }
                    when {
                        work != null && bitmap != null -> {
                            try {
                                store.write(work.key, bitmap)
                                synchronized(stateLock) { work.saved = true }
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so the writer can stop.
                                throw e
                            } catch (e: Exception) {
                                Log.w("UndoManager", "Cannot save undo snapshot", e)
                                // The entry is not retried until makeRoom clears this failure.
                                synchronized(stateLock) { work.failure = e }
                            } finally {
                                synchronized(stateLock) {
                                    writing = null
                                    // 写入期间被丢弃的条目此时才释放 Bitmap
                                    if (history.none { it === work }) work.bitmap = null
                                    notifyChangedLocked()
                                }
                            }
                        }
                        delete != null -> {
                            try {
                                store.delete(delete)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                Log.w("UndoManager", "Cannot delete undo snapshot", e)
                            }
                            // Notifying here lets flushSaveQueue recheck once garbage is empty.
                            synchronized(stateLock) { notifyChangedLocked() }
                        }
                        else -> break
                    }
                }
            }
        } finally {
            // NonCancellable lets the store close even though the coroutine is being cancelled.
            withContext(NonCancellable) { store.close() }
        }
    }

    /**
     * Must be called with stateLock held. Waiters hold the old deferred, so completing it wakes
     * them, and the fresh deferred serves the next wait.
     */
    private fun notifyChangedLocked() {
        changed.complete(Unit)
        changed = CompletableDeferred()
    }

    /**
     * This also counts an entry that is being written after it left history, because its bitmap
     * stays in memory until the write finishes.
     */
    private fun residentEntriesLocked(): List<Entry> =
        history.filter { it.bitmap != null }.toMutableList().also { resident ->
            writing?.takeIf { it.bitmap != null && it !in resident }?.let { resident += it }
        }

    /**
     * Lets a caller reserve room before allocating a bitmap of the given size.
     */
    suspend fun awaitSnapshotCapacity(bytes: Long) = operations.withLock {
        val epoch = synchronized(stateLock) { generation }
        makeRoom(bytes, epoch)
    }

    /**
     * 释放最久未使用的已保存快照，直到内存中能再容纳 bytes 字节；
     * 否则等待后台写入完成后重试
     */
    private suspend fun makeRoom(bytes: Long, epoch: Long) {
        // The capacity is at least bytes, so a bitmap larger than the budget still fits once
        // nothing else is resident. For example, with a 32 MiB budget, a 40 MiB request fits only
        // when the resident sum is 0.
        val capacity = maxOf(maxResidentBytes, bytes)
        while (true) {
            val wait = synchronized(stateLock) {
                if (closed || epoch != generation) throw CancellationException("Undo session changed")
                var resident = residentEntriesLocked()
                while (true) {
                    if (resident.size < maxResidentCount && resident.sumOf { it.bytes } + bytes <= capacity) return
                    // Only saved entries can be evicted, since an unsaved bitmap is the sole copy;
                    // the least recently accessed one goes first.
                    val victim = resident.filter { it.saved && it !== writing }.minByOrNull { it.access } ?: break
                    victim.bitmap = null
                    resident = residentEntriesLocked()
                }
                // An entry that failed to save can never become evictable, so the failure is
                // cleared to let the writer retry, and the caller gets an IOException.
                resident.firstOrNull { it.failure != null }?.let {
                    val failure = it.failure
                    it.failure = null
                    wakeWriter.trySend(Unit)
                    throw IOException("Undo storage is unavailable", failure)
                }
                wakeWriter.trySend(Unit)
                // The code waits for the next change, such as a save completing, and then
                // re-checks.
                changed
            }
            wait.await()
        }
    }
    
    /**
     * 添加操作Bitmap到历史栈
     */
    suspend fun addBitmap(bitmap: Bitmap): String = operations.withLock {
        check(!bitmap.isRecycled)
        val epoch = synchronized(stateLock) { generation }
        makeRoom(bitmap.allocationByteCount.toLong(), epoch)
        synchronized(stateLock) {
            if (closed || epoch != generation) throw CancellationException("Undo session changed")
            // Adding after an undo drops the redo branch.
            while (index < history.lastIndex) discardLocked(history.removeAt(history.lastIndex))
            val entry = Entry("undo_" + UUID.randomUUID(), bitmap.allocationByteCount.toLong(), bitmap)
            entry.access = ++clock
            history += entry
            index = history.lastIndex
            // For example, with 30 entries at index 29, adding makes 31 entries; entry 0 is
            // dropped and index goes from 30 back to 29.
            if (history.size > MAX_HISTORY) {
                discardLocked(history.removeAt(0))
                index--
            }
            wakeWriter.trySend(Unit)
            entry.key
        }
    }

    /**
     * The entry being written keeps its bitmap until its write ends, and the writer then releases
     * it. The key is queued for deletion either way.
     */
    private fun discardLocked(entry: Entry) {
        if (entry !== writing) entry.bitmap = null
        garbage += entry.key
    }

    /**
     * 获取撤销Bitmap（用于恢复到上一步）
     */
    suspend fun getUndoBitmap(): Bitmap? = navigate(-1)

    /**
     * 获取重做Bitmap（用于前进到下一步）
     */
    suspend fun getRedoBitmap(): Bitmap? = navigate(1)

    /**
     * 获取当前索引的 Bitmap
     */
    suspend fun getCurrentBitmap(): Bitmap? = navigate(0)

    private suspend fun navigate(delta: Int): Bitmap? = operations.withLock {
        val (entry, destination, epoch) = synchronized(stateLock) {
            val target = index + delta
            // Moves outside the history return null and leave index unchanged; for example, undo
            // at index 0 targets -1.
            if (target !in history.indices) return null
            Triple(history[target], target, generation)
        }
        // A snapshot that is not resident is read back after making room. Read or allocation
        // failures give null and leave index where it was.
        val source = synchronized(stateLock) { entry.bitmap } ?: try {
            makeRoom(entry.bytes, epoch)
            withContext(Dispatchers.IO) { store.read(entry.key) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("UndoManager", "Cannot restore undo snapshot", e)
            null
        } catch (e: OutOfMemoryError) {
            Log.w("UndoManager", "Cannot allocate undo snapshot", e)
            null
        } ?: return null
        return synchronized(stateLock) {
            // After suspending, the code confirms the session and the entry's slot are unchanged
            // before moving index.
            if (closed || epoch != generation || history.getOrNull(destination) !== entry) return@synchronized null
            entry.bitmap = source
            entry.access = ++clock
            index = destination
            source
        }
    }
    
    /**
     * 是否可以撤销
     */
    fun canUndo(): Boolean = synchronized(stateLock) { index > 0 }
    
    /**
     * 是否可以重做
     */
    fun canRedo(): Boolean = synchronized(stateLock) { index in 0 until history.lastIndex }
    
    /**
     * 清空历史栈
     */
    fun clearHistory(): Unit = synchronized(stateLock) {
        generation++
        trimRequested = true
        history.forEach(::discardLocked)
        history.clear()
        index = -1
        notifyChangedLocked()
        wakeWriter.trySend(Unit)
    }
    
    /**
     * 清空缓存释放内存
     */
    fun trimCache() = synchronized(stateLock) {
        trimRequested = true
        wakeWriter.trySend(Unit)
        history.forEachIndexed { current, entry -> if (current != index && entry.saved && entry !== writing) entry.bitmap = null }
    }

    /**
     * The history is cleared without queuing deletions. The store is closed by the writer's
     * finally block once the writer is cancelled.
     */
    fun close() {
        synchronized(stateLock) {
            closed = true
            generation++
            history.clear()
            index = -1
            notifyChangedLocked()
        }
        wakeWriter.close()
        writer.cancel()
    }

    /**
     * Joining the writer means the store is closed when this returns.
     */
    suspend fun release() {
        close()
        writer.join()
    }

    @Throws(IOException::class)
    suspend fun flushSaveQueue() {
        while (true) {
            val wait = synchronized(stateLock) {
                if (closed) return
                history.firstOrNull { it.failure != null }?.let { throw IOException("Undo save failed", it.failure) }
                if (history.all { it.saved } && writing == null && garbage.isEmpty() && !cleaning) return
                wakeWriter.trySend(Unit)
                changed
            }
            wait.await()
        }
    }

    /**
     * residentBytes and unsavedCount cover only the entries resident in memory.
     */
    internal fun stats(): Stats = synchronized(stateLock) {
        val resident = residentEntriesLocked()
        Stats(history.size, resident.size, resident.sumOf { it.bytes }, resident.count { !it.saved })
    }
}
