/*
 * Suspending storage of undo bitmaps by string key; trimMemory does nothing unless an
 * implementation overrides it.
 */
package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Bitmap

internal interface UndoSnapshotStore {
    suspend fun write(key: String, bitmap: Bitmap)
    suspend fun read(key: String): Bitmap?
    suspend fun delete(key: String)
    suspend fun trimMemory() = Unit
    suspend fun close()
}
