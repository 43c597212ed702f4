/*
 * Fetches a URL through the manager's client with a blocking call and returns the whole body as
 * bytes, throwing IllegalStateException on a failed status or missing body.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import okhttp3.Request

private suspend fun ResourceBrowserManager.downloadBytes(url: String): ByteArray {
    val request = Request.Builder()
        .url(url)
        .build()
    // use closes the response on every path, including both throws.
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw IllegalStateException("HTTP ${response.code}: $url")
        }
        return response.body?.bytes()
            ?: throw IllegalStateException("Empty response: $url")
    }
}
