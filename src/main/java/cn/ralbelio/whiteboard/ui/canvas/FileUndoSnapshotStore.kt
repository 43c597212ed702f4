/*
 * Keeps undo snapshots of bitmaps on disk in a per-instance cache directory, storing each distinct
 * chunk of pixel data only once. A write copies the pixels into a reusable buffer and cuts them
 * into 64 KiB blocks. Each block is named by its SHA-256 hex and deflated only if no committed
 * snapshot or earlier block of the same write already has it; a manifest of layout fields and
 * ordered hashes is then committed under the key. A read validates that manifest and every
 * inflated block before rebuilding a bitmap, and delete drops a block file once its in-memory
 * reference count reaches zero. Every public method holds one mutex, because the scratch buffers
 * and both maps are shared between calls.
 */
package cn.ralbelio.whiteboard.ui.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.os.Build
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FileUndoSnapshotStore(context: Context) : UndoSnapshotStore {
    /**
     * A random subdirectory per instance keeps manifests and block files of separate stores apart.
     */
    internal val directory = File(context.cacheDir, "finite_undo/${UUID.randomUUID()}")
    private val io = Mutex()
    private var pixels = ByteArray(0)
    /**
     * The extra byte lets read detect a block that inflates to more than BLOCK_BYTES, since
     * inflate can then return BLOCK_BYTES + 1 and fail the length check.
     */
    private val block = ByteArray(BLOCK_BYTES + 1)
    /**
     * The 1024 spare bytes leave room for deflate output that is slightly larger than
     * incompressible input; read rejects block files bigger than this array.
     */
    private val compressed = ByteArray(BLOCK_BYTES + 1024)
    /**
     * Counts every occurrence of a hash across committed snapshots, so a hash repeated inside one
     * snapshot is counted once per repeat.
     */
    private val references = HashMap<String, Int>()
    private val snapshots = HashMap<String, List<String>>()
    private var cleanedAbandonedSessions = false

    private fun pixelBuffer(size: Int): ByteArray {
        if (size <= 0 || size > MAX_BYTES) throw IOException("Invalid undo snapshot size")
        // The buffer only grows here; trimMemory and close are what release it.
        if (pixels.size < size) pixels = ByteArray(size)
        return pixels
    }

    private fun prepareDirectory() {
        // The sweep of old sessions runs once per instance, on its first write.
        if (!cleanedAbandonedSessions) {
            // Remove day-old session directories that no live store is using.
            synchronized(activeDirectories) { activeDirectories += directory.absolutePath }
            // 24 hours in milliseconds.
            val stale = System.currentTimeMillis() - 24L * 60L * 60L * 1000L
            directory.parentFile?.listFiles()?.forEach { candidate ->
                val isActive = synchronized(activeDirectories) { candidate.absolutePath in activeDirectories }
                // Directories registered by live stores in this process are skipped even when old.
                if (!isActive && candidate.isDirectory && candidate.lastModified() < stale) {
                    candidate.deleteRecursively()
                }
            }
            cleanedAbandonedSessions = true
        }
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create undo cache")
    }

    override suspend fun write(key: String, bitmap: Bitmap): Unit = io.withLock {
        prepareDirectory()
        // For example, a 1000 x 1000 ARGB_8888 bitmap gives 4,000,000 bytes, which is 61 full
        // blocks plus a last block of 2,304 bytes, 62 hashes in all.
        val bytes = bitmap.byteCount
        val resolved = pixelBuffer(bytes)
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(resolved, 0, bytes))
        val blockHashes = ArrayList<String>((bytes + BLOCK_BYTES - 1) / BLOCK_BYTES)
        // Records block files created by this write so a failed write can remove exactly those.
        val newHashes = linkedSetOf<String>()
        val temporary = File(directory, "$key.tmp")
        val deflater = Deflater(Deflater.BEST_SPEED)
        // digest() also resets the MessageDigest, so one instance hashes every block
        // independently.
        val digest = MessageDigest.getInstance("SHA-256")
        var committed = false
        try {
            var offset = 0
            while (offset < bytes) {
                val length = minOf(BLOCK_BYTES, bytes - offset)
                System.arraycopy(resolved, offset, block, 0, length)
                digest.update(block, 0, length)
                val hash = digest.digest().toHex()
                blockHashes += hash
                if (hash !in references && newHashes.add(hash)) {
                    deflater.reset()
                    deflater.setInput(block, 0, length)
                    deflater.finish()
                    val written = deflater.deflate(compressed)
                    // A deflater that has not finished means the output did not fit in compressed.
                    if (!deflater.finished()) throw IOException("Undo block exceeds encoding buffer")
                    FileOutputStream(File(directory, "$hash.block")).use { it.write(compressed, 0, written) }
                }
                offset += length
            }
            // The manifest goes to a .tmp file and is renamed afterwards, so a .undo file appears
            // only when fully written.
            DataOutputStream(temporary.outputStream().buffered()).use { stream ->
                stream.writeInt(MAGIC)
                stream.writeInt(bitmap.width)
                stream.writeInt(bitmap.height)
                // A null config is recorded as ARGB_8888.
                stream.writeUTF((bitmap.config ?: Bitmap.Config.ARGB_8888).name)
                stream.writeInt(bitmap.rowBytes)
                stream.writeInt(bytes)
                stream.writeInt(bitmap.density)
                stream.writeBoolean(bitmap.hasAlpha())
                stream.writeBoolean(bitmap.isPremultiplied)
                // -1 means no colour space; read then creates the bitmap without one.
                stream.writeInt(if (Build.VERSION.SDK_INT >= 26) bitmap.colorSpace?.id ?: -1 else -1)
                stream.writeInt(blockHashes.size)
                blockHashes.forEach(stream::writeUTF)
            }
            if (!temporary.renameTo(File(directory, "$key.undo"))) throw IOException("Cannot commit undo snapshot")
            // Counts change only after the rename succeeds, so a failed write leaves the
            // bookkeeping untouched.
            blockHashes.forEach { references[it] = (references[it] ?: 0) + 1 }
            snapshots[key] = blockHashes
            committed = true
        } finally {
            deflater.end()
            temporary.delete()
            if (!committed) {
                // Only blocks created by this write are removed; blocks shared with committed
                // snapshots stay.
                newHashes.forEach { File(directory, "$it.block").delete() }
            }
        }
    }

    override suspend fun read(key: String): Bitmap? = io.withLock {
        val file = File(directory, "$key.undo")
        // A missing manifest yields null rather than an error.
        if (!file.isFile) return@withLock null
        DataInputStream(file.inputStream().buffered()).use { stream ->
            if (stream.readInt() != MAGIC) throw IOException("Invalid undo snapshot")
            val width = stream.readInt()
            val height = stream.readInt()
            val config = Bitmap.Config.valueOf(stream.readUTF())
            val rowBytes = stream.readInt()
            val bytes = stream.readInt()
            val densityValue = stream.readInt()
            val hasAlpha = stream.readBoolean()
            val premultiplied = stream.readBoolean()
            val colorSpaceId = stream.readInt()
            val blockCount = stream.readInt()
            // All sizes are checked before any buffer is allocated; rowBytes times height must
            // equal bytes, and the block count must match, e.g. 4,000,000 bytes needs exactly 62.
            if (width <= 0 || height <= 0 || rowBytes <= 0 ||
                width.toLong() * height.toLong() > 128L * 1024L * 1024L ||
                rowBytes.toLong() * height.toLong() != bytes.toLong() || bytes <= 0 || bytes > MAX_BYTES ||
                blockCount != (bytes + BLOCK_BYTES - 1) / BLOCK_BYTES
            ) {
                throw IOException("Invalid undo dimensions")
            }
            val target = pixelBuffer(bytes)
            var offset = 0
            val inflater = Inflater()
            try {
                repeat(blockCount) {
                    val hash = stream.readUTF()
                    // Exactly 64 lowercase hex characters, as toHex produces, so a hash can only
                    // name a file inside directory.
                    if (hash.length != 64 || !hash.all { it in HEX }) throw IOException("Invalid undo block")
                    val source = File(directory, "$hash.block")
                    val size = source.length().toInt()
                    if (size <= 0 || size > compressed.size) throw IOException("Missing undo block")
                    DataInputStream(source.inputStream()).use { it.readFully(compressed, 0, size) }
                    inflater.reset()
                    inflater.setInput(compressed, 0, size)
                    // Every block is full size except the last, which holds the remainder.
                    val expected = minOf(BLOCK_BYTES, bytes - offset)
                    val written = inflater.inflate(block)
                    // remaining != 0 rejects compressed data that carries bytes after the end of
                    // its stream.
                    if (written != expected || !inflater.finished() || inflater.remaining != 0) {
                        throw IOException("Incomplete undo block")
                    }
                    System.arraycopy(block, 0, target, offset, written)
                    offset += written
                }
                // The manifest must end right after the last hash.
                if (stream.read() != -1) throw IOException("Unexpected undo manifest data")
            } catch (error: DataFormatException) {
                throw IOException("Damaged undo block", error)
            } finally {
                inflater.end()
            }
            val output = if (
                Build.VERSION.SDK_INT >= 26 && colorSpaceId >= 0 && config != Bitmap.Config.ALPHA_8
            ) {
                // The stored id is matched against the named colour spaces; an id that matches
                // none fails the read.
                val namedSpace = ColorSpace.Named.values()
                    .firstOrNull { ColorSpace.get(it).id == colorSpaceId }
                    ?: throw IOException("Unsupported undo color space")
                Bitmap.createBitmap(width, height, config, hasAlpha, ColorSpace.get(namedSpace))
            } else {
                Bitmap.createBitmap(width, height, config)
            }
            try {
                // A new bitmap with a different row stride or size would misplace rows when the
                // saved bytes are copied in.
                if (output.rowBytes != rowBytes || output.byteCount != bytes) {
                    throw IOException("Undo pixel layout changed")
                }
                output.density = densityValue
                output.setHasAlpha(hasAlpha)
                output.setPremultiplied(premultiplied)
                output.copyPixelsFromBuffer(ByteBuffer.wrap(target, 0, bytes))
                output
            } catch (error: Throwable) {
                // The partly built bitmap is recycled so it is not leaked when the read fails.
                output.recycle()
                throw error
            }
        }
    }

    override suspend fun delete(key: String): Unit = io.withLock {
        File(directory, "$key.undo").delete()
        File(directory, "$key.tmp").delete()
        snapshots.remove(key)?.forEach { hash ->
            val count = (references[hash] ?: 1) - 1
            if (count <= 0) {
                references.remove(hash)
                File(directory, "$hash.block").delete()
            } else {
                references[hash] = count
            }
        }
    }

    /**
     * Wipes every manifest and block of this session and unregisters the directory from the shared
     * set.
     */
    override suspend fun close() = io.withLock {
        pixels = ByteArray(0)
        references.clear()
        snapshots.clear()
        directory.deleteRecursively()
        synchronized(activeDirectories) { activeDirectories -= directory.absolutePath }
    }

    /**
     * Only the pixel buffer is released; the next read or write allocates it again.
     */
    override suspend fun trimMemory() = io.withLock {
        pixels = ByteArray(0)
    }

    /**
     * Lowercase hex, two characters per byte, so a 32-byte SHA-256 digest becomes the 64
     * characters that read requires.
     */
    private fun ByteArray.toHex(): String {
        val output = CharArray(size * 2)
        forEachIndexed { index, byte ->
            val value = byte.toInt() and 0xff
            output[index * 2] = HEX[value ushr 4]
            output[index * 2 + 1] = HEX[value and 0x0f]
        }
        return String(output)
    }

    private companion object {
        /**
         * Written first in every manifest; read rejects a file that starts with any other value.
         */
        const val MAGIC = 0x554E4432
        const val BLOCK_BYTES = 64 * 1024
        /**
         * 256 MiB limit applied by pixelBuffer on both write and read.
         */
        const val MAX_BYTES = 256 * 1024 * 1024
        const val HEX = "0123456789abcdef"
        /**
         * Process-wide set shared by all instances, always accessed inside synchronized.
         */
        val activeDirectories = mutableSetOf<String>()
    }
}
