/*
 * Keeps user background templates on disk, one folder per canonical UUID holding the copied image,
 * a square PNG thumbnail and a JSON metadata file, and keeps a color list through
 * ColorPaletteStore in shared preferences. An import fills a hidden staging folder and then
 * renames it into place, and readTemplates lists only folders whose metadata and both image files
 * are present. Listing, importing and removing run on the IO dispatcher under one Mutex shared by
 * every instance; color changes and image reads do not take it. Full images and thumbnails both
 * pass through decodeImage, which downsamples the image and applies its EXIF orientation.
 */
package cn.ralbelio.whiteboard.ui.background

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import cn.ralbelio.whiteboard.ui.components.ColorPaletteStore
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class CustomBackgroundStore(
    context: Context,
    private val directory: File = File(context.filesDir, "custom_background_templates"),
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "custom_background_presets",
        Context.MODE_PRIVATE
    )
) {
    private val resolver = context.applicationContext.contentResolver
    private val palette = ColorPaletteStore(
        preferences,
        COLORS_KEY,
        DEFAULT_COLORS,
        COLOR_LIMIT
    )

    /** 在 IO 线程取得当前全部自定义背景。 */
    suspend fun load(): CustomBackgroundPresets = withContext(Dispatchers.IO) {
        mutex.withLock {
            CustomBackgroundPresets(
                palette.read(),
                readTemplates()
            )
        }
    }

    /** 将颜色写入自定义颜色区。 */
    suspend fun addColor(color: Int) {
        palette.add(color)
    }

    /** 从自定义颜色区删除该颜色。 */
    suspend fun removeColor(color: Int) {
        palette.remove(color)
    }

    /** 将所选图片复制为一个完整模板并生成缩略图。 */
    suspend fun importImage(uri: Uri): CustomBackgroundTemplate = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The count is taken under the lock, so two imports at 19 templates cannot both pass
            // the limit.
            if (readTemplates().size >= TEMPLATE_LIMIT) throw TemplateLimitReached()
            val template = CustomBackgroundTemplate(
                id = UUID.randomUUID().toString(),
                createdAt = System.currentTimeMillis()
            )
            // The dot prefix makes the name fail UUID parsing, so readTemplates never lists an
            // unfinished import.
            val staging = File(directory, ".import-${template.id}")
            // mkdirs returns false if the folder already exists or cannot be made; either case
            // stops the import before any file is copied.
            check(staging.mkdirs()) { "Cannot create background template directory" }
            try {
                val imageFile = File(staging, "original.image")
                (resolver.openInputStream(uri) ?: throw IOException("Cannot read selected image")).use { input ->
                    imageFile.outputStream().use { output -> input.copyTo(output) }
                }
                createThumbnail(imageFile, File(staging, "thumbnail.png"))
                File(staging, "metadata.json").writeText(
                    JSONObject().apply {
                        put("id", template.id)
                        put("createdAt", template.createdAt)
                    }.toString()
                )
                // All three files are written before this rename, so the final folder only appears
                // once the template is complete.
                check(staging.renameTo(folder(template))) { "Cannot save background template" }
                template
            } finally {
                // After a successful rename the staging path no longer exists, so this only clears
                // the files of a failed attempt.
                staging.deleteRecursively()
            }
        }
    }

    /** 删除一个完整的自定义背景模板。 */
    suspend fun removeTemplate(template: CustomBackgroundTemplate) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                check(folder(template).deleteRecursively()) { "Cannot remove background template" }
            }
        }
    }

    /** 读取完整背景图片。 */
    suspend fun loadImage(template: CustomBackgroundTemplate): Bitmap = withContext(Dispatchers.IO) {
        // Because sampling halves in whole steps, the long side can stay above the cap: a
        // 5000-pixel side decodes at about 2500.
        decodeImage(imageFile(template), maxDimension = 2_048)
    }

    /** 读取缩略图；缺失或无法解码时为 null。 */
    suspend fun thumbnail(template: CustomBackgroundTemplate): Bitmap? = withContext(Dispatchers.IO) {
        BitmapFactory.decodeFile(thumbnailFile(template).path)
    }

    /** 读取完整背景图片；失败时为 null。 */
    suspend fun decode(template: CustomBackgroundTemplate): Bitmap? =
        try {
            loadImage(template)
        } catch (error: IOException) {
            null
        }

    /** 返回完整图片的固定文件位置。 */
    fun imageFile(template: CustomBackgroundTemplate): File = File(folder(template), "original.image")

    /** 返回缩略图的固定文件位置。 */
    fun thumbnailFile(template: CustomBackgroundTemplate): File = File(folder(template), "thumbnail.png")

    private fun folder(template: CustomBackgroundTemplate): File {
        // Only a canonical UUID string survives this round trip, so the id cannot hold path
        // separators or point outside directory; any other id throws IllegalArgumentException.
        require(UUID.fromString(template.id).toString() == template.id)
        return File(directory, template.id)
    }

    private fun readTemplates(): List<CustomBackgroundTemplate> {
        if (!directory.exists()) return emptyList()
        val children = directory.listFiles() ?: throw IOException("Cannot read background templates")
        // Folders with bad or mismatched metadata are dropped without an error, and the list is
        // sorted newest first, with ties ordered by id.
        return children.mapNotNull { child ->
            if (runCatching { UUID.fromString(child.name) }.isFailure) return@mapNotNull null
            runCatching {
                val metadata = JSONObject(File(child, "metadata.json").readText())
                CustomBackgroundTemplate(
                    id = metadata.getString("id"),
                    createdAt = metadata.getLong("createdAt")
                )
            }.getOrNull()?.takeIf {
                // A folder counts only if its metadata id equals its own name and both image files
                // exist.
                it.id == child.name && imageFile(it).isFile && thumbnailFile(it).isFile
            }
        }.sortedWith(compareByDescending(CustomBackgroundTemplate::createdAt).thenBy(CustomBackgroundTemplate::id))
    }

    private fun createThumbnail(original: File, destination: File) {
        val image = decodeImage(original, maxDimension = 1_024)
        // For a 1000×600 image, dimension is 600 and the crop starts at (200, 0), giving the
        // centered square that is then scaled to 192×192.
        val dimension = minOf(image.width, image.height)
        val cropped = Bitmap.createBitmap(
            image,
            (image.width - dimension) / 2,
            (image.height - dimension) / 2,
            dimension,
            dimension
        )
        val thumbnail = Bitmap.createScaledBitmap(cropped, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true)
        try {
            destination.outputStream().use { output ->
                check(thumbnail.compress(Bitmap.CompressFormat.PNG, 100, output)) { "Cannot save thumbnail" }
            }
        } finally {
            // createBitmap and createScaledBitmap can hand back their input unchanged, so distinct
            // keeps the same bitmap from being recycled twice.
            listOf(image, cropped, thumbnail).distinct().forEach(Bitmap::recycle)
        }
    }

    private fun decodeImage(file: File, maxDimension: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Invalid image")
        var sampleSize = 1
        // Example with maxDimension 2048 and a 5000×3000 image: 5000/2 = 2500 ≥ 2048 sets
        // sampleSize to 2; 5000/4 = 1250 stops the loop, so the decode is about 2500×1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxDimension) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.decodeFile(
            file.path,
            bounds.apply {
                inSampleSize = sampleSize
                inJustDecodeBounds = false
            }
        ) ?: throw IOException("Invalid image")
        // An unreadable EXIF block counts as normal orientation and does not fail the decode.
        val rotation = runCatching {
            ExifInterface(file.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix().apply {
            when (rotation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                // Transpose and transverse combine a quarter turn with a horizontal mirror applied
                // after the rotation.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    setRotate(90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    setRotate(-90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
            }
        }
        return if (matrix.isIdentity) decoded else {
            // createBitmap may return the source itself, so the decoded bitmap is recycled only
            // when a new one was made.
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                .also { if (it !== decoded) decoded.recycle() }
        }
    }

    /** 表示模板数量已经达到上限。 */
    class TemplateLimitReached : IOException()

    companion object {
        const val COLOR_LIMIT = 20
        const val TEMPLATE_LIMIT = 20
        const val THUMBNAIL_SIZE = 192
        private const val COLORS_KEY = "background_colors"
        private val DEFAULT_COLORS = listOf(
            0xFFF0F8FF.toInt(), 0xFFFFE4E1.toInt(), 0xFFFAEBD7.toInt(),
            0xFFEEEEEE.toInt(), 0xFFCBBEB5.toInt(), 0xFFB0E0E6.toInt(),
            0xFFF5F5DC.toInt()
        )
        /**
         * Being in the companion object, this lock is shared by all stores, even ones built on
         * other directories.
         */
        private val mutex = Mutex()
    }
}
