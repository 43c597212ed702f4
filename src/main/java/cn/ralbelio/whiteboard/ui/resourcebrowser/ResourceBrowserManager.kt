/*
 * Fetches JSON descriptions of resource libraries, series and pages, caches them on the device,
 * and downloads the page images and documents they point to. Data moves in three levels: a
 * configuration file gives `ResourceLibrary` entries, each library's catalog gives
 * `ResourceSeries`, and each series' manifest gives `ResourcePage` entries. Every JSON read goes
 * through `loadJson`, which checks the persisted cache, the refresh policy and a per-URL debounce,
 * then makes a conditional HTTP request. HTTP validators and the auto-refresh flag live in one
 * preferences file, and reading positions live in another.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import cn.ralbelio.whiteboard.util.PdfResourceManager
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ResourceBrowserManager(private val context: Context) {
    private val gson = Gson()
    private val persistenceManager = PersistenceManager(context)
    /**
     * Connects within 8 seconds and reads within 30 seconds, and is shared by the text and byte
     * downloads.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Holds the auto-refresh flag and the ETag and Last-Modified validators, stored as
     * "<cacheKey>.etag" and "<cacheKey>.last_modified", so each pair matches the cached JSON with
     * the same key.
     */
    internal val refreshPreferences = context.getSharedPreferences(REFRESH_PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Maps each readingPositionKey to the id of the last page read in that series.
     */
    private val readingPositionPreferences = context.getSharedPreferences(READING_POSITION_PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Holds the time in milliseconds of the last network attempt for each request URL. It exists
     * only in memory, so each new manager starts with no debounce history.
     */
    private val lastRemoteAttemptTimestamps = mutableMapOf<String, Long>()
    /**
     * Read from the string resource on every access. Trailing slashes are stripped so that
     * resolveUrl joins paths with exactly one slash.
     */
    private val configurationBaseUrl: String
        get() = context.getString(R.string.resource_url).trimEnd('/')

    /**
     * Defaults to true when never set. It only matters for AUTOMATIC loads that already have a
     * cached value.
     */
    var isAutoRefreshEnabled: Boolean
        get() = refreshPreferences.getBoolean(AUTO_REFRESH_KEY, true)
        set(value) {
            refreshPreferences.edit().putBoolean(AUTO_REFRESH_KEY, value).apply()
        }

    /**
     * Returns 0 when the list is empty, when nothing was saved, or when the saved page id is no
     * longer in the list. Otherwise it returns that page's current index.
     */
    fun savedPageIndex(series: ResourceSeries, pages: List<ResourcePage>): Int {
        if (pages.isEmpty()) return 0
        val key = readingPositionKey(series)
        val pageId = readingPositionPreferences.getString(key, null) ?: return 0
        return pages.indexOfFirst { page -> page.id == pageId }.takeIf { it >= 0 } ?: 0
    }

    /**
     * The page id is stored instead of the index, so the position still holds after the manifest
     * reorders its pages. apply() writes the change in the background.
     */
    fun saveReadingPosition(series: ResourceSeries, page: ResourcePage) {
        readingPositionPreferences.edit()
            .putString(readingPositionKey(series), page.id)
            .apply()
    }

    /**
     * Returns LEARN_DRAWING trace libraries followed by exam document libraries, and leaves out
     * ATLAS. Either part is just empty when its JSON can't be loaded or parsed.
     */
    suspend fun loadLibraries(
        refreshPolicy: ResourceRefreshPolicy = ResourceRefreshPolicy.AUTOMATIC
    ): List<ResourceLibrary> {
        val localeCandidates = ResourceLocaleResolver.localeCandidates()
        val traceLibraries = loadTraceLibraries(
            portalType = ResourcePortalType.LEARN_DRAWING,
            configurationFileName = LEARN_DRAWING_CONFIGURATION_FILE,
            refreshPolicy = refreshPolicy
        )
        val documentLibraries = loadDocumentLibraries(localeCandidates, refreshPolicy)
        return traceLibraries + documentLibraries
    }

    /**
     * Loads a single portal. ATLAS uses its own configuration file through the same trace path.
     */
    suspend fun loadLibraries(
        portalType: ResourcePortalType,
        refreshPolicy: ResourceRefreshPolicy = ResourceRefreshPolicy.AUTOMATIC
    ): List<ResourceLibrary> {
        return when (portalType) {
            ResourcePortalType.LEARN_DRAWING -> loadTraceLibraries(
                portalType = portalType,
                configurationFileName = LEARN_DRAWING_CONFIGURATION_FILE,
                refreshPolicy = refreshPolicy
            )
            ResourcePortalType.EXAM_RESOURCES -> loadDocumentLibraries(
                localeCandidates = ResourceLocaleResolver.localeCandidates(),
                refreshPolicy = refreshPolicy
            )
            ResourcePortalType.ATLAS -> loadTraceLibraries(
                portalType = portalType,
                configurationFileName = ATLAS_CONFIGURATION_FILE,
                refreshPolicy = refreshPolicy
            )
        }
    }

    /**
     * Returns empty when loadJson has no JSON at all or Gson fails to parse it. Entries with a
     * blank jsonName are dropped by toResourceLibrary.
     */
    private suspend fun loadTraceLibraries(
        portalType: ResourcePortalType,
        configurationFileName: String,
        refreshPolicy: ResourceRefreshPolicy
    ): List<ResourceLibrary> {
        val json = loadJson(
            baseUrl = configurationBaseUrl,
            fileName = configurationFileName,
            refreshPolicy = refreshPolicy
        ) ?: return emptyList()
        val configuration = runCatching {
            gson.fromJson(json, RemoteConfiguration::class.java)
        }.getOrNull() ?: return emptyList()
        return configuration.traceLibraries
            ?.mapNotNull { remote -> remote.toResourceLibrary(ResourceLibraryKind.TRACE, portalType) }
            .orEmpty()
    }

    /**
     * Tries one configuration file per locale candidate, in order, and returns the first one that
     * yields at least one library. With candidates [a, b], b is only requested when a's file is
     * missing, unparsable or has no usable entries.
     */
    private suspend fun loadDocumentLibraries(
        localeCandidates: List<String>,
        refreshPolicy: ResourceRefreshPolicy
    ): List<ResourceLibrary> {
        for (locale in localeCandidates) {
            val json = loadJson(
                baseUrl = configurationBaseUrl,
                fileName = "whiteboard_document_downloads_configuration.$locale.json",
                refreshPolicy = refreshPolicy
            ) ?: continue
            val configuration = runCatching {
                gson.fromJson(json, RemoteConfiguration::class.java)
            }.getOrNull() ?: continue
            val result = configuration.documentLibraries
                ?.mapNotNull { remote -> remote.toResourceLibrary(ResourceLibraryKind.DOCUMENT, ResourcePortalType.EXAM_RESOURCES) }
                .orEmpty()
            if (result.isNotEmpty()) return result
        }
        return emptyList()
    }

    /**
     * When usesLocalizedCatalogFiles is true, each locale gets a name such as
     * "basics.<locale>.json". A jsonName that already ends in ".json" maps to itself for every
     * locale, so distinct() below reduces the candidates to a single request.
     */
    suspend fun loadSeries(
        library: ResourceLibrary,
        refreshPolicy: ResourceRefreshPolicy = ResourceRefreshPolicy.AUTOMATIC
    ): List<ResourceSeries> {
        val fileNames = if (library.usesLocalizedCatalogFiles) {
            ResourceLocaleResolver.localeCandidates().map { locale ->
                localizedFileName(library.jsonName, locale)
            }
        } else {
            listOf(jsonFileName(library.jsonName))
        }
        for (fileName in fileNames.distinct()) {
            val json = loadJson(
                baseUrl = library.baseUrl,
                fileName = fileName,
                refreshPolicy = refreshPolicy
            ) ?: continue
            // A parse failure leaves catalog null, which gives an empty result, so the next
            // candidate file is tried.
            val catalog = runCatching { gson.fromJson(json, RemoteCatalog::class.java) }.getOrNull()
            val result = catalog?.series
                ?.mapNotNull { remote -> remote.toResourceSeries(library) }
                ?.sortedWith(loadSeriesThenBy(loadSeriesCompareBy))
                .orEmpty()
            if (result.isNotEmpty()) return result
        }
        return emptyList()
    }

    suspend fun loadPages(
        series: ResourceSeries,
        refreshPolicy: ResourceRefreshPolicy = ResourceRefreshPolicy.AUTOMATIC
    ): List<ResourcePage> {
        // The manifest value may be a full URL or a path. loadJson passes it through resolveUrl,
        // which handles both.
        val fileName = series.manifestName.trim()
        if (fileName.isEmpty()) return emptyList()
        val json = loadJson(
            baseUrl = series.library.baseUrl,
            fileName = fileName,
            refreshPolicy = refreshPolicy
        ) ?: return emptyList()
        val manifest = runCatching {
            gson.fromJson(json, RemoteManifest::class.java)
        }.getOrNull() ?: return emptyList()
        return manifest.pages
            ?.mapIndexedNotNull { index, remote ->
                remote.toResourcePage(series, index, isPro = series.isPro && index >= series.freePreviewPageCount)
            }
            ?.sortedWith(loadPagesThenBy(loadPagesCompareBy))
            .orEmpty()
    }

    /**
     * Returns null when the page has no image URL or its bytes don't decode. Network errors from
     * downloadBytes propagate to the caller. Downloaded bytes are persisted before decoding.
     */
    suspend fun downloadImage(page: ResourcePage): Bitmap? {
        val imageUrl = page.imageUrl ?: return null
        val key = "resource_browser_image_${cacheKey(imageUrl)}"
        // If the cached bytes don't decode, the chain yields null and the image is downloaded
        // again, overwriting the cache entry.
        persistenceManager.loadBinaryData(key)
            ?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
            ?.let { return it }
        val bytes = downloadBytes(imageUrl)
        persistenceManager.saveBinaryData(bytes, key)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    suspend fun downloadDocument(page: ResourcePage): DownloadedDocumentResource {
        val fileUrl = page.fileUrl ?: throw IllegalArgumentException("Missing document URL")
        // The name is the last path segment of page.fileName, or else of the URL without its
        // query, or else "<id>.pdf". For example, ".../docs/a.pdf?v=2" gives "a.pdf".
        val fileName = page.fileName?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: fileUrl.substringBefore('?').substringAfterLast('/').takeIf { it.isNotBlank() }
            ?: "${page.id}.pdf"
        // One folder per address, so documents of the same file name don't share a cached copy.
        val cacheDirectory = File(context.cacheDir, "resource_browser_documents/${cacheKey(fileUrl)}")
        cacheDirectory.mkdirs()
        val documentFile = File(cacheDirectory, safeFileName(fileName))
        // An existing non-empty file is reused without any network call. A zero-length file counts
        // as missing and is downloaded again.
        if (!documentFile.exists() || documentFile.length() == 0L) {
            val bytes = downloadBytes(fileUrl)
            withContext(Dispatchers.IO) {
                documentFile.writeBytes(bytes)
            }
        }
        // A readable, positive PDF page count takes priority over the page count declared in the
        // manifest. Any error while counting falls back to the manifest value.
        val detectedPageCount = runCatching {
            PdfResourceManager.getPdfPageCount(documentFile)
        }.getOrNull()
        return DownloadedDocumentResource(
            file = documentFile,
            title = page.title,
            fileName = fileName,
            fileType = page.fileType ?: "pdf",
            pageCount = detectedPageCount?.takeIf { it > 0 } ?: page.pageCount,
            sourceKey = importSourceKey(page),
            sourceTitle = page.title,
            sourceUrl = fileUrl
        )
    }

    /**
     * Returns the freshest usable text, or null only when nothing is cached and no non-blank body
     * arrives. A new non-blank body is always saved under the URL-based key. A 304, a blank body
     * or any failure returns the cached value instead.
     */
    private suspend fun loadJson(
        baseUrl: String,
        fileName: String,
        refreshPolicy: ResourceRefreshPolicy
    ): String? {
        val requestUrl = resolveUrl(baseUrl, fileName)
        val cacheKey = "resource_browser_${cacheKey(requestUrl)}"
        // Older cache entries were keyed by the file name alone.
        val legacyCacheKey = "resource_browser_${cacheKey(fileName)}"
        // The URL-based key is read first. The legacy key is only read, never written, so a fresh
        // download moves the entry to the new key.
        val cachedJson = persistenceManager.loadFromJson(cacheKey, String::class)
            ?: persistenceManager.loadFromJson(legacyCacheKey, String::class)
        // CACHE_ONLY never touches the network, even when nothing is cached.
        if (refreshPolicy == ResourceRefreshPolicy.CACHE_ONLY) return cachedJson
        if (!shouldAttemptRemoteRequest(
                requestKey = requestUrl,
                hasCachedValue = cachedJson != null,
                refreshPolicy = refreshPolicy
            )
        ) {
            return cachedJson
        }

        // runCatching swallows every failure, including HTTP errors left after retries, so the
        // caller sees the cached value or null instead of an exception.
        val remote = runCatching {
            downloadText(requestUrl, cacheKey)
        }.getOrNull() ?: return cachedJson

        return when (remote) {
            RemoteTextResponse.NotModified -> cachedJson
            is RemoteTextResponse.Modified -> {
                val body = remote.body
                if (body.isBlank()) {
                    cachedJson
                } else {
                    persistenceManager.saveAsJson(body, cacheKey)
                    body
                }
            }
        }
    }

    /**
     * Returns false for an AUTOMATIC load that has a cache while auto-refresh is off. Without a
     * cache, the request is still allowed, so a first load works. It also returns false when the
     * same URL was tried within 8 s (AUTOMATIC) or 1.5 s (MANUAL). For example, after an AUTOMATIC
     * attempt at t=0, a second at t=5000 is refused and one at t=9000 proceeds.
     */
    private fun shouldAttemptRemoteRequest(
        requestKey: String,
        hasCachedValue: Boolean,
        refreshPolicy: ResourceRefreshPolicy
    ): Boolean {
        if (refreshPolicy == ResourceRefreshPolicy.AUTOMATIC && hasCachedValue && !isAutoRefreshEnabled) {
            return false
        }

        val now = System.currentTimeMillis()
        val debounceMillis = when (refreshPolicy) {
            // This return leaves the whole function. loadJson already returns before calling here
            // for CACHE_ONLY.
            ResourceRefreshPolicy.CACHE_ONLY -> return false
            ResourceRefreshPolicy.AUTOMATIC -> AUTOMATIC_REFRESH_DEBOUNCE_MILLIS
            ResourceRefreshPolicy.MANUAL -> MANUAL_REFRESH_DEBOUNCE_MILLIS
        }
        val lastAttemptTimestamp = lastRemoteAttemptTimestamps[requestKey]
        if (lastAttemptTimestamp != null && now - lastAttemptTimestamp < debounceMillis) {
            return false
        }
        // The time is recorded before the request runs, so a failed request still blocks repeats
        // inside the window.
        lastRemoteAttemptTimestamps[requestKey] = now
        return true
    }

    /**
     * Separates a 304, which keeps the cached text, from a fresh body.
     */
    internal sealed interface RemoteTextResponse {
        data class Modified(val body: String) : RemoteTextResponse
        data object NotModified : RemoteTextResponse
    }

    internal class HttpStatusException(val statusCode: Int, url: String) :
        java.io.IOException("HTTP $statusCode: $url") {
        /**
         * 408, 429 and any 5xx are retried. Other statuses, such as 404, fail on the first
         * attempt.
         */
        val isRetryable: Boolean
            get() = statusCode in setOf(408, 429) || statusCode in 500..599
    }

    /**
     * Runs on the IO dispatcher and makes up to REMOTE_FETCH_RETRY_COUNT attempts, 350 ms apart.
     * The stored validators become conditional headers, so the server can answer 304.
     */
    private suspend fun downloadText(url: String, cacheKey: String): RemoteTextResponse =
        withContext(Dispatchers.IO) {
            repeat(REMOTE_FETCH_RETRY_COUNT) { attempt ->
                try {
                    val refreshMetadata = refreshPreferences
                    val request = Request.Builder()
                        .url(url)
                        .apply {
                            refreshMetadata.getString("$cacheKey.etag", null)?.let { header("If-None-Match", it) }
                            refreshMetadata.getString("$cacheKey.last_modified", null)?.let { header("If-Modified-Since", it) }
                        }
                        .build()
                    client.newCall(request).execute().use { response ->
                        if (response.code == 304) {
                            return@withContext RemoteTextResponse.NotModified
                        }
                        if (!response.isSuccessful) throw HttpStatusException(response.code, url)
                        // The validators are kept only with a body that loadJson caches, or a
                        // later 304 would leave nothing to show.
                        val body = response.body?.string().orEmpty()
                        if (body.isNotBlank()) {
                            persistRemoteMetadata(
                                cacheKey = cacheKey,
                                eTag = response.header("ETag"),
                                lastModified = response.header("Last-Modified")
                            )
                        }
                        return@withContext RemoteTextResponse.Modified(body)
                    }
                } catch (error: IOException) {
                    // Non-HTTP IOExceptions, such as timeouts or refused connections, always count
                    // as retryable.
                    val retryable = error !is HttpStatusException || error.isRetryable
                    // With a count of 2, a failure on attempt 0 waits and tries again, and a
                    // failure on attempt 1 is rethrown.
                    if (attempt == REMOTE_FETCH_RETRY_COUNT - 1 || !retryable) throw error
                    delay(RETRY_DELAY_MILLIS)
                }
            }
            // Every final attempt returns or throws, so this line is only reached when the retry
            // count is zero or less.
            error("Resource request retry loop ended unexpectedly: $url")
        }

    /**
     * Null or blank header values leave any previously stored validator unchanged.
     */
    internal fun persistRemoteMetadata(cacheKey: String, eTag: String?, lastModified: String?) {
        refreshPreferences.edit()
            .apply {
                if (!eTag.isNullOrBlank()) putString("$cacheKey.etag", eTag)
                if (!lastModified.isNullOrBlank()) putString("$cacheKey.last_modified", lastModified)
            }
            .apply()
    }

    /**
     * Uses the same retry rules as downloadText but sends no conditional headers. A response
     * without a body gives an empty array.
     */
    private suspend fun downloadBytes(url: String): ByteArray =
        withContext(Dispatchers.IO) {
            repeat(REMOTE_FETCH_RETRY_COUNT) { attempt ->
                try {
                    val request = Request.Builder().url(url).build()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw HttpStatusException(response.code, url)
                        return@withContext response.body?.bytes() ?: ByteArray(0)
                    }
                } catch (error: IOException) {
                    val retryable = error !is HttpStatusException || error.isRetryable
                    if (attempt == REMOTE_FETCH_RETRY_COUNT - 1 || !retryable) throw error
                    delay(RETRY_DELAY_MILLIS)
                }
            }
            error("Resource download retry loop ended unexpectedly: $url")
        }

    /**
     * Returns null for a blank jsonName. The id joins portal, kind and name, so an ATLAS trace
     * library "animals" becomes "atlas_trace_animals". A missing baseURL falls back to the
     * configuration base, and usesLocalizedCatalogFiles defaults to true.
     */
    private fun RemoteLibrary.toResourceLibrary(
        kind: ResourceLibraryKind,
        portalType: ResourcePortalType
    ): ResourceLibrary? {
        val normalizedJsonName = jsonName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val libraryBaseUrl = baseURL?.trim()?.takeIf { it.isNotEmpty() } ?: configurationBaseUrl
        val title = localizedValue(titleLocalizations) ?: normalizedJsonName
        return ResourceLibrary(
            id = "${portalType.name.lowercase()}_${kind.name.lowercase()}_$normalizedJsonName",
            title = title,
            jsonName = normalizedJsonName,
            baseUrl = libraryBaseUrl.trimEnd('/'),
            kind = kind,
            portalType = portalType,
            usesLocalizedCatalogFiles = usesLocalizedCatalogFiles ?: true
        )
    }

    /**
     * Returns null when the id is blank or no manifest field is set. For the manifest and the
     * cover, the first non-blank of the URL, path and name fields wins. The manifest stays
     * unresolved until loadPages, while the cover is resolved against the library base here.
     */
    private fun RemoteSeries.toResourceSeries(library: ResourceLibrary): ResourceSeries? {
        val normalizedId = id?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val manifest = listOf(manifestUrl, manifestPath, manifestName)
            .firstOrNull { !it.isNullOrBlank() }
            ?.trim()
            ?: return null
        val cover = listOf(coverImageUrl, coverImagePath, coverImageName)
            .firstOrNull { !it.isNullOrBlank() }
            ?.trim()
        val title = localizedValue(titleLocalizations)
            ?: title?.trim()?.takeIf { it.isNotEmpty() }
            ?: normalizedId
        val subtitle = localizedValue(subtitleLocalizations) ?: subtitle?.trim().orEmpty()
        return ResourceSeries(
            id = normalizedId,
            title = title,
            subtitle = subtitle,
            coverImageUrl = cover?.let { resolveUrl(library.baseUrl, it) },
            manifestName = manifest,
            isPro = isPro ?: false,
            freePreviewPageCount = freePreviewPageCount ?: 0,
            pageCount = pageCount ?: 0,
            sortOrder = sortOrder ?: Int.MAX_VALUE,
            library = library
        )
    }

    /**
     * A missing id becomes "<seriesId>_<index>". The file value falls back to the image value.
     * fileUrl is set only for DOCUMENT libraries, so downloadDocument fails on pages from trace
     * libraries.
     */
    private fun RemotePage.toResourcePage(series: ResourceSeries, index: Int, isPro: Boolean): ResourcePage {
        val normalizedId = id?.trim()?.takeIf { it.isNotEmpty() } ?: "${series.id}_$index"
        val imageValue = listOf(imageUrl, imagePath, imageName)
            .firstOrNull { !it.isNullOrBlank() }
            ?.trim()
        val fileValue = listOf(fileUrl, filePath, fileName, imageValue)
            .firstOrNull { !it.isNullOrBlank() }
            ?.trim()
        return ResourcePage(
            id = normalizedId,
            title = localizedValue(titleLocalizations) ?: title?.trim()?.takeIf { it.isNotEmpty() } ?: normalizedId,
            body = localizedValue(bodyLocalizations) ?: body?.trim().orEmpty(),
            imageUrl = imageValue?.let { resolveUrl(series.library.baseUrl, it) },
            fileUrl = if (series.library.kind == ResourceLibraryKind.DOCUMENT) fileValue?.let { resolveUrl(series.library.baseUrl, it) } else null,
            fileName = fileName?.trim() ?: fileValue?.substringBefore('?')?.substringAfterLast('/'),
            fileType = fileType?.trim()?.takeIf { it.isNotBlank() },
            pageCount = pageCount,
            sortOrder = sortOrder ?: index + 1,
            isPro = isPro,
            series = series
        )
    }

    /**
     * Looks up the locale candidates first, skipping blank entries. It then tries the "" key, then
     * "zh-Hans", then the first non-blank value. An empty or null map gives null, so callers fall
     * back to their plain field.
     */
    private fun localizedValue(values: Map<String, String>?): String? {
        if (values.isNullOrEmpty()) return null
        for (locale in ResourceLocaleResolver.localeCandidates()) {
            values[locale]?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return values[""]
            ?: values["zh-Hans"]
            ?: values.values.firstOrNull { it.isNotBlank() }
    }

    /**
     * A name that already ends in ".json" ignores the locale.
     */
    private fun localizedFileName(jsonName: String, locale: String): String {
        val trimmed = jsonName.trim()
        return if (trimmed.endsWith(".json", ignoreCase = true)) {
            trimmed
        } else {
            "$trimmed.$locale.json"
        }
    }

    private fun jsonFileName(jsonName: String): String {
        val trimmed = jsonName.trim()
        return if (trimmed.endsWith(".json", ignoreCase = true)) {
            trimmed
        } else {
            "$trimmed.json"
        }
    }

    /**
     * Absolute http and https values pass through unchanged. Otherwise the two parts are joined
     * with one slash, so base ".../res/" with "/a.json" gives ".../res/a.json".
     */
    private fun resolveUrl(baseUrl: String, pathOrUrl: String): String {
        val trimmed = pathOrUrl.trim()
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "${baseUrl.trimEnd('/')}/${trimmed.trimStart('/')}"
        }
    }

    /**
     * Colons inside each part become underscores so that ":" stays an unambiguous separator. A
     * page id "p:1" gives "resource-browser:<library>:<series>:p_1".
     */
    private fun importSourceKey(page: ResourcePage): String =
        listOf("resource-browser", page.series.library.id, page.series.id, page.id)
            .joinToString(":") { it.replace(":", "_") }

    /**
     * Library id plus series id, so series with the same id in different libraries keep separate
     * positions.
     */
    private fun readingPositionKey(series: ResourceSeries): String =
        cacheKey("${series.library.id}|${series.id}")

    private fun cacheKey(value: String): String =
        value.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /**
     * Applies the same character rule to document file names before they touch the file system.
     */
    private fun safeFileName(value: String): String =
        value.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private companion object {
        const val LEARN_DRAWING_CONFIGURATION_FILE = "whiteboard_art_course_configuration.json"
        const val ATLAS_CONFIGURATION_FILE = "whiteboard_atlas_configuration.json"
        const val REFRESH_PREFERENCES_NAME = "resource_browser_refresh"
        const val AUTO_REFRESH_KEY = "auto_refresh_enabled"
        const val READING_POSITION_PREFERENCES_NAME = "resource_browser_reading_positions"
        // Counts total attempts, not extra retries.
        const val REMOTE_FETCH_RETRY_COUNT = 2
        const val RETRY_DELAY_MILLIS = 350L
        // Minimum gap per URL between automatic network attempts.
        const val AUTOMATIC_REFRESH_DEBOUNCE_MILLIS = 8_000L
        const val MANUAL_REFRESH_DEBOUNCE_MILLIS = 1_500L
    }
}

private val loadSeriesCompareBy: Comparator<ResourceSeries> =
    compareBy<ResourceSeries> { it.sortOrder }

/**
 * Ties in the given comparator are broken by a case-sensitive title comparison.
 */
private fun loadSeriesThenBy(
    comparator: Comparator<ResourceSeries>,
): Comparator<ResourceSeries> = Comparator { left, right ->
        val primary = comparator.compare(left, right)
        if (primary != 0) primary else compareValues(left.title, right.title)
    }

private val loadPagesCompareBy: Comparator<ResourcePage> =
    compareBy<ResourcePage> { it.sortOrder }

/**
 * Same tie-break as for series: equal sort orders fall back to a case-sensitive title comparison.
 */
private fun loadPagesThenBy(
    comparator: Comparator<ResourcePage>,
): Comparator<ResourcePage> = Comparator { left, right ->
        val primary = comparator.compare(left, right)
        if (primary != 0) primary else compareValues(left.title, right.title)
    }
