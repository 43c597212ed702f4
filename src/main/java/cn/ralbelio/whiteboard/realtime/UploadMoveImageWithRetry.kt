package cn.ralbelio.whiteboard.realtime

import android.util.Log
import kotlinx.coroutines.delay
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Puts the bytes under "temp_<name>.png", up to 3 attempts.
 */
private suspend fun CollaborationManager.uploadMoveImageWithRetry(
    imageName: String,
    data: ByteArray,
): CollaborationManager.MoveUploadResult {
    val key = "temp_$imageName.png"
    // Returned as is only if the loop never assigns it.
    var lastResult = CollaborationManager.MoveUploadResult(success = false)
    for (attempt in 1..3) {
        val request = Request.Builder()
            .url("$objectStoreBaseUrl/$key")
            .addHeader("X-Custom-Auth-Key", objectStoreAuthKey)
            .put(data.toRequestBody())
            .build()
        // A thrown error becomes a failed result carrying its message, so the caller always gets a
        // result.
        lastResult = runCatching {
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string()?.take(240)
                if (!response.isSuccessful) {
                    Log.w("CollaborationManager", "uploadMoveImage failed: code=${response.code}, key=$key, body=$body")
                }
                CollaborationManager.MoveUploadResult(
                    success = response.isSuccessful,
                    code = response.code,
                    body = body,
                )
            }
        }.getOrElse { error ->
            CollaborationManager.MoveUploadResult(success = false, body = error.message)
        }
        if (lastResult.success) {
            return lastResult
        }
        // Waits only between attempts, never after the last.
        if (attempt < 3) {
            delay(retryDelayMillis(attempt))
        }
    }
    // After three failures the last attempt's code and body are returned.
    return lastResult
}
