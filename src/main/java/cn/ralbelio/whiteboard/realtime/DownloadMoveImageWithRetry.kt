package cn.ralbelio.whiteboard.realtime

import android.util.Log
import kotlinx.coroutines.delay
import okhttp3.Request

/**
 * Fetches the image under the same "temp_<name>.png" key the upload writes, trying up to 3 times;
 * null after the third failure.
 */
private suspend fun CollaborationManager.downloadMoveImageWithRetry(imageName: String): ByteArray? {
    val key = "temp_$imageName.png"
    for (attempt in 1..3) {
        val request = Request.Builder()
            .url("$objectStoreBaseUrl/$key")
            .addHeader("X-Custom-Auth-Key", objectStoreAuthKey)
            .get()
            .build()
        val result = runCatching {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w("CollaborationManager", "downloadMoveImage failed: code=${response.code}, key=$key")
                    return@use null
                }
                response.body?.bytes()
            }
        }
        // A thrown error, a non-2xx code and a missing body all count as failure and retry.
        if (result.isSuccess && result.getOrNull() != null) {
            return result.getOrNull()
        }
        // Waits only between attempts, never after the last.
        if (attempt < 3) {
            delay(retryDelayMillis(attempt))
        }
    }
    return null
}
