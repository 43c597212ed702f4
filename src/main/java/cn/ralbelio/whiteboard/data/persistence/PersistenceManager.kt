/*
 * Stores and reads app data as property files, JSON, images and raw bytes, each kind in its own
 * subfolder of the app's private files directory. Every public method is a suspend function that
 * switches to Dispatchers.IO. Callers pass a bare name, and the method appends the extension for
 * that kind, so the same name must be used when saving and loading. Failures come back as false,
 * null, an empty result or 0L instead of thrown exceptions. The generic helpers map a FileType to
 * the matching folder and extension.
 */
package cn.ralbelio.whiteboard.data.persistence

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.Color
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 统一持久化管理器 - 属性文件(.properties)、JSON、及二进制文件(图片)操作
 *  Unified persistence manager */
class PersistenceManager(private val context: Context) {

    /**
     * Folder names are resolved against context.filesDir, so every file stays inside app-private
     * storage.
     */
    companion object {
        const val PROPERTIES_DIR = "properties"
        const val JSON_DIR = "json"
        const val BINARY_DIR = "binary"
        const val IMAGE_DIR = "images"
    }

    private val TAG = "PersistenceManager"
    /**
     * One Gson instance serves saving and both JSON loaders; Color values go through
     * ColorJsonAdapter in both directions, and output is indented.
     */
    private val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .registerTypeAdapter(Color::class.java, ColorJsonAdapter())
        .create()

    private val filesDir = context.filesDir

    /**
     * Folders are created at construction so the save methods can open a FileOutputStream
     * directly; mkdirs returns false when a folder already exists, and that result is ignored.
     */
    init {
        // 确保目录存在
        File(filesDir, PROPERTIES_DIR).mkdirs()
        File(filesDir, JSON_DIR).mkdirs()
        File(filesDir, BINARY_DIR).mkdirs()
        File(filesDir, IMAGE_DIR).mkdirs()
    }

    // ==================== Properties 文件操作 ====================

    suspend fun saveProperties(
        properties: Properties,
        fileName: String,
        comment: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // For example, "settings" becomes properties/settings.properties, and an existing file
            // is overwritten.
            val file = File(File(filesDir, PROPERTIES_DIR), "$fileName.properties")
            FileOutputStream(file).use { fos ->
                properties.store(fos, comment)
            }
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * A missing file yields an empty Properties, never null. A read error is logged and the same
     * object is returned, possibly with only part of the file loaded.
     */
    suspend fun loadProperties(fileName: String): Properties = withContext(Dispatchers.IO) {
        val properties = Properties()
        try {
            val file = File(File(filesDir, PROPERTIES_DIR), "$fileName.properties")
            if (file.exists()) {
                FileInputStream(file).use { fis ->
                    properties.load(fis)
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Failed to load properties: $fileName", e)
        }
        properties
    }

    // ==================== JSON 文件操作 ====================

    suspend fun <T> saveAsJson(data: T, fileName: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Gson errors are also caught by the broad catch below, so a value that cannot be
                // serialized yields false. toByteArray and readText both use UTF-8, so saved text
                // reads back unchanged.
                val json = gson.toJson(data)
                val file = File(File(filesDir, JSON_DIR), "$fileName.json")
                FileOutputStream(file).use { fos ->
                    fos.write(json.toByteArray())
                }
                true
            } catch (e: Exception) {
                false
            }
        }

    /**
     * Returns null for a missing file, a read failure or JSON that does not parse into clazz.
     */
    suspend fun <T : Any> loadFromJson(fileName: String, clazz: KClass<T>): T? =
        withContext(Dispatchers.IO) {
            try {
                val file = File(File(filesDir, JSON_DIR), "$fileName.json")
                if (file.exists()) {
                    val json = file.readText()
                    try {
                        // The inner catch handles parse errors, and the outer catch handles I/O
                        // errors from readText.
                        gson.fromJson(json, clazz.java)
                    } catch (e: Exception) {
                        null
                    }
                } else null
            } catch (e: IOException) {
                null
            }
        }

    /**
     * Use this with a TypeToken for generic results such as lists, whose element type a plain
     * class cannot carry. Every exception, whether from reading or parsing, becomes null.
     */
    suspend fun <T> loadFromJsonWithType(fileName: String, typeToken: TypeToken<T>): T? =
        withContext(Dispatchers.IO) {
            try {
                val file = File(File(filesDir, JSON_DIR), "$fileName.json")
                if (file.exists()) {
                    val json = file.readText()
                    gson.fromJson(json, typeToken.type)
                } else null
            } catch (e: Exception) {
                null
            }
        }

    // ==================== 图片/二进制文件操作 ====================

    suspend fun saveImage(
        bitmap: Bitmap,
        fileName: String,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
        quality: Int = 100
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // A recycled bitmap is rejected before the file is opened, so no empty file is left
            // behind.
            if (bitmap.isRecycled) return@withContext false
            // Every format other than JPEG and PNG gets .webp. For example, "sketch" saved as JPEG
            // becomes images/sketch.jpg.
            val extension = when (format) {
                Bitmap.CompressFormat.JPEG -> ".jpg"
                Bitmap.CompressFormat.PNG -> ".png"
                else -> ".webp"
            }
            val file = File(File(filesDir, IMAGE_DIR), "$fileName$extension")
            FileOutputStream(file).use { fos ->
                bitmap.compress(format, quality, fos)
            }
            true
        } catch (e: Exception) {
            false
        } catch (e: OutOfMemoryError) {
            false
        }
    }

    /**
     * The caller must pass the extension used when saving. With the default ".png", a JPEG saved
     * under the same name is not found. decodeFile returns null for data it cannot decode.
     */
    suspend fun loadImage(fileName: String, extension: String = ".png"): Bitmap? =
        withContext(Dispatchers.IO) {
            try {
                val file = File(File(filesDir, IMAGE_DIR), "$fileName$extension")
                if (file.exists()) {
                    BitmapFactory.decodeFile(file.absolutePath)
                } else null
            } catch (e: Exception) {
                null
            } catch (e: OutOfMemoryError) {
                null
            }
        }

    suspend fun saveBinaryData(data: ByteArray, fileName: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Binary names are used exactly as given, with no extension added.
                val file = File(File(filesDir, BINARY_DIR), fileName)
                FileOutputStream(file).use { fos ->
                    fos.write(data)
                }
                true
            } catch (e: IOException) {
                false
            }
        }

    suspend fun loadBinaryData(fileName: String): ByteArray? =
        withContext(Dispatchers.IO) {
            try {
                val file = File(File(filesDir, BINARY_DIR), fileName)
                if (file.exists()) {
                    // The whole file is read into memory at once.
                    file.readBytes()
                } else null
            } catch (e: IOException) {
                null
            }
        }

    // ==================== 通用工具方法 ====================

    suspend fun fileExists(
        fileName: String,
        fileType: FileType
    ): Boolean = withContext(Dispatchers.IO) {
        val dir = when (fileType) {
            FileType.PROPERTIES -> PROPERTIES_DIR
            FileType.JSON -> JSON_DIR
            FileType.BINARY -> BINARY_DIR
            FileType.IMAGE -> IMAGE_DIR
        }
        // An image name can exist under any of the three extensions, so any one match counts.
        if (fileType == FileType.IMAGE) {
            File(File(filesDir, dir), "$fileName.png").exists() ||
            File(File(filesDir, dir), "$fileName.jpg").exists() ||
            File(File(filesDir, dir), "$fileName.webp").exists()
        } else {
            // IMAGE is listed only to make the when exhaustive, because that case was handled
            // above.
            val extension = when (fileType) {
                FileType.PROPERTIES -> ".properties"
                FileType.JSON -> ".json"
                FileType.BINARY, FileType.IMAGE -> ""
            }
            File(File(filesDir, dir), "$fileName$extension").exists()
        }
    }

    suspend fun deleteFile(
        fileName: String,
        fileType: FileType
    ): Boolean = withContext(Dispatchers.IO) {
        val dir = when (fileType) {
            FileType.PROPERTIES -> PROPERTIES_DIR
            FileType.JSON -> JSON_DIR
            FileType.BINARY -> BINARY_DIR
            FileType.IMAGE -> IMAGE_DIR
        }
        if (fileType == FileType.IMAGE) {
            // Every extension variant is removed. The result is true if at least one file was
            // deleted.
            var deleted = false
            listOf(".png", ".jpg", ".webp").forEach { ext ->
                val file = File(File(filesDir, dir), "$fileName$ext")
                if (file.exists() && file.delete()) deleted = true
            }
            deleted
        } else {
            val extension = when (fileType) {
                FileType.PROPERTIES -> ".properties"
                FileType.JSON -> ".json"
                FileType.BINARY, FileType.IMAGE -> ""
            }
            val file = File(File(filesDir, dir), "$fileName$extension")
            file.exists() && file.delete()
        }
    }

    suspend fun listFiles(
        fileType: FileType
    ): List<String> = withContext(Dispatchers.IO) {
        val dir = when (fileType) {
            FileType.PROPERTIES -> PROPERTIES_DIR
            FileType.JSON -> JSON_DIR
            FileType.BINARY -> BINARY_DIR
            FileType.IMAGE -> IMAGE_DIR
        }
        // File.listFiles returns null when the folder is missing or unreadable, which gives an
        // empty list.
        val files = File(filesDir, dir).listFiles() ?: return@withContext emptyList()
        if (fileType == FileType.IMAGE) {
            val extensions = listOf(".png", ".jpg", ".webp")
            // The extension is stripped, so "a.png" and "a.jpg" both appear as "a" and the list
            // can hold duplicates.
            files.filter { it.isFile && extensions.any { ext -> it.name.endsWith(ext) } }
                .map { it.name.removeSuffix(extensions.first { ext -> it.name.endsWith(ext) }) }
        } else {
            val extension = when (fileType) {
                FileType.PROPERTIES -> ".properties"
                FileType.JSON -> ".json"
                FileType.BINARY, FileType.IMAGE -> ""
            }
            // For BINARY the extension is empty, so every regular file is listed under its full
            // name.
            files.filter { it.isFile && (extension.isEmpty() || it.name.endsWith(extension)) }
                .map { it.name.removeSuffix(extension) }
        }
    }

    suspend fun getLastModified(
        fileName: String,
        fileType: FileType
    ): Long = withContext(Dispatchers.IO) {
        val dir = when (fileType) {
            FileType.PROPERTIES -> PROPERTIES_DIR
            FileType.JSON -> JSON_DIR
            FileType.BINARY -> BINARY_DIR
            FileType.IMAGE -> IMAGE_DIR
        }
        if (fileType == FileType.IMAGE) {
            // Files are checked in the order png, jpg, webp, and the first existing one supplies
            // the time. The result is 0L when none exists.
            listOf(".png", ".jpg", ".webp").firstNotNullOfOrNull { ext ->
                File(File(filesDir, dir), "$fileName$ext").let { if (it.exists()) it.lastModified() else null }
            } ?: 0L
        } else {
            val extension = when (fileType) {
                FileType.PROPERTIES -> ".properties"
                FileType.JSON -> ".json"
                FileType.BINARY, FileType.IMAGE -> ""
            }
            val file = File(File(filesDir, dir), "$fileName$extension")
            // A missing file gives 0L, the same value File.lastModified returns when it cannot
            // read the time.
            if (file.exists()) file.lastModified() else 0L
        }
    }

    /**
     * Selects the folder and extension used by the generic helpers above.
     */
    enum class FileType {
        PROPERTIES, JSON, BINARY, IMAGE
    }
}
