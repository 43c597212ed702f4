/*
 * Writes a bitmap as a PNG file on the IO dispatcher, creating parent folders first and throwing
 * IllegalStateException through check when compress returns false.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.graphics.Bitmap

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeCroppedBackground(
    file: File,
    bitmap: Bitmap
) {
    withContext(Dispatchers.IO) {
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
        }
    }
}
