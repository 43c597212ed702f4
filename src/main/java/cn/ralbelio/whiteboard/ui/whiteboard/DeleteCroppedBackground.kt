/*
 * Deletes a file on the IO dispatcher and returns what File.delete reported.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteCroppedBackground(file: File): Boolean {
    return withContext(Dispatchers.IO) {
        file.delete()
    }
}
