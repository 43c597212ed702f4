/*
 * Loads text over HTTP and reports either that it is unchanged or that it has a new body. The
 * request is made conditional with validators stored under the cache key. Each 304 or successful
 * response saves its ETag and Last-Modified headers back under that key, so the next call can be
 * conditional.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import java.io.IOException

import kotlinx.coroutines.delay

import okhttp3.Request

private suspend fun ResourceBrowserManager.downloadText(
    url: String,
    cacheKey: String,
): ResourceBrowserManager.RemoteTextResponse {
    var lastError: Exception? = null
    // Up to three attempts with a growing back-off; cached validators make the request conditional.
    repeat(3) { attempt ->
        try {
            val request = Request.Builder()
                .url(url)
                .apply {
                    refreshPreferences.getString("$cacheKey.etag", null)?.let { header("If-None-Match", it) }
                    refreshPreferences.getString("$cacheKey.last_modified", null)?.let { header("If-Modified-Since", it) }
                }
                .build()
            client.newCall(request).execute().use { response ->
                if (response.code == 304) {
                    persistRemoteMetadata(
                        cacheKey = cacheKey,
                        eTag = response.header("ETag"),
                        lastModified = response.header("Last-Modified"),
                    )
                    return ResourceBrowserManager.RemoteTextResponse.NotModified
                }
                if (!response.isSuccessful) {
                    throw ResourceBrowserManager.HttpStatusException(response.code, url)
                }
                val body = response.body?.string() ?: throw IOException("Empty response: $url")
                persistRemoteMetadata(
                    cacheKey = cacheKey,
                    eTag = response.header("ETag"),
                    lastModified = response.header("Last-Modified"),
                )
                return ResourceBrowserManager.RemoteTextResponse.Modified(body)
            }
        } catch (error: Exception) {
            lastError = error
            // Non-retryable status errors, and any failure on the third attempt (index 2), are
            // rethrown at once; other errors fall through to the delay and the next attempt.
            if (error is ResourceBrowserManager.HttpStatusException && !error.isRetryable || attempt == 2) {
                throw error
            }
        }
        // The back-off grows linearly: 350 ms after the first attempt and 700 ms after the second.
        delay((attempt + 1) * 350L)
    }
    throw lastError ?: IOException("Unable to load $url")
}
