/*
 * Writes the given bytes to the target file and closes the stream; an existing file's content is
 * replaced.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import java.io.File
import java.io.FileOutputStream

private suspend fun downloadDocument(
    targetFile: File,
    bytes: ByteArray,
) {
    FileOutputStream(targetFile).use { output ->
        output.write(bytes)
    }
}
