/*
 * Drives a drill-down browser of remote resources, from portal to library to series to pages, by
 * publishing one immutable ResourceBrowserUiState through a StateFlow that every action rewrites
 * with update. Navigation actions usually call ResourceBrowserManager twice. The first call uses
 * CACHE_ONLY to show stored data at once, and the second uses AUTOMATIC, or MANUAL when forced, to
 * replace it. The three job fields hold the latest portal, series-list and page loads; openPortal,
 * selectLibrary, selectSeries and back cancel all three first. In those three loaders, writes that
 * deliver loaded data check that their portal, library or series is still selected, so late
 * results cannot overwrite a newer choice.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Hilt supplies the application Context, which is used here only to build the manager.
 */
@HiltViewModel
class ResourceBrowserViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
) : ViewModel() {
    /**
     * Every load, download, reading-position save and the auto-refresh setting go through this
     * single instance.
     */
    private val manager = ResourceBrowserManager(context)
    /**
     * The initial state copies the stored auto-refresh flag; setAutoRefreshEnabled later writes
     * both the manager and the state so they stay equal.
     */
    private val _uiState = MutableStateFlow(
        ResourceBrowserUiState(isAutoRefreshEnabled = manager.isAutoRefreshEnabled),
    )
    val uiState: StateFlow<ResourceBrowserUiState> = _uiState.asStateFlow()
    /**
     * One handle per level of loading. openPortal, selectLibrary and selectSeries each cancel all
     * three before storing their own, so at most one load started by them stays active.
     */
    private var portalLoadJob: Job? = null
    private var seriesLoadJob: Job? = null
    private var pagesLoadJob: Job? = null

    /**
     * Loads the top-level library list without a job handle, so the cancels in other methods do
     * not stop it. On success it resets navigation to the top level and drops any portal, library,
     * series or pages chosen meanwhile.
     */
    fun loadLibraries(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // A first load shows the full loading state. With libraries already on screen, only
            // the refresh indicator shows and the old list stays until it is replaced.
            _uiState.update { it.copy(isLoading = it.libraries.isEmpty(), isRefreshing = it.libraries.isNotEmpty(), error = null) }
            // forceRefresh picks MANUAL and otherwise AUTOMATIC; this method has no CACHE_ONLY
            // pass before it.
            val policy = if (forceRefresh) ResourceRefreshPolicy.MANUAL else ResourceRefreshPolicy.AUTOMATIC
            runCatching { manager.loadLibraries(policy) }
                .onSuccess { libraries ->
                    _uiState.update { state ->
                        state.copy(
                            isLoading = false,
                            isRefreshing = false,
                            selectedPortal = null,
                            loadedPortal = null,
                            libraries = libraries,
                            selectedLibraryKind = null,
                            selectedLibrary = null,
                            series = emptyList(),
                            selectedSeries = null,
                            pages = emptyList(),
                            isAtlasPreviewVisible = false,
                            selectedAtlasPageIndex = 0,
                            error = null,
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update { state ->
                        state.copy(
                            isLoading = false,
                            isRefreshing = false,
                            error = throwable.localizedMessage ?: "Failed to load resources",
                        )
                    }
                }
        }
    }

    /**
     * Reloads only the deepest selected level with MANUAL policy. For example, with a series open
     * only its pages are fetched again and the series list stays as it is; with nothing selected
     * the library list is reloaded.
     */
    fun refresh() {
        val state = _uiState.value
        when {
            state.selectedSeries != null -> selectSeries(state.selectedSeries, forceRefresh = true)
            state.selectedLibrary != null -> selectLibrary(state.selectedLibrary, forceRefresh = true)
            state.selectedPortal != null -> openPortal(state.selectedPortal, forceRefresh = true)
            else -> loadLibraries(forceRefresh = true)
        }
    }

    /**
     * The manager gets the value first, so the loads launched below already read the new setting
     * when they set isRefreshing.
     */
    fun setAutoRefreshEnabled(enabled: Boolean) {
        manager.isAutoRefreshEnabled = enabled
        _uiState.update { it.copy(isAutoRefreshEnabled = enabled) }
        // Turning it on reloads the deepest selected level the normal way, cache first and then
        // AUTOMATIC. Turning it off, or having nothing selected, starts no load.
        if (enabled) {
            val state = _uiState.value
            when {
                state.selectedSeries != null -> selectSeries(state.selectedSeries)
                state.selectedLibrary != null -> selectLibrary(state.selectedLibrary)
                state.selectedPortal != null -> openPortal(state.selectedPortal)
            }
        }
    }

    fun openPortal(portalType: ResourcePortalType, forceRefresh: Boolean = false) {
        // Cancelling before launching stops a superseded load at its next suspension point; the
        // selectedPortal checks below cover results that still arrive.
        portalLoadJob?.cancel()
        seriesLoadJob?.cancel()
        pagesLoadJob?.cancel()
        portalLoadJob = viewModelScope.launch {
            // The previous library id is passed to preferredLibrary only when the same portal is
            // reopened; opening a different portal passes null.
            val previousLibraryId = _uiState.value.selectedLibrary?.id.takeIf {
                _uiState.value.selectedPortal == portalType
            }
            // isRefreshing reads the series from before this copy empties them. A forced reload of
            // a portal that was showing series therefore reports a refresh rather than a first
            // load, even though the list clears at once.
            _uiState.update {
                it.copy(
                    isLoading = true,
                    isRefreshing = forceRefresh && it.series.isNotEmpty(),
                    selectedPortal = portalType,
                    selectedLibraryKind = portalType.libraryKind,
                    selectedLibrary = null,
                    series = emptyList(),
                    selectedSeries = null,
                    pages = emptyList(),
                    isAtlasPreviewVisible = false,
                    selectedAtlasPageIndex = 0,
                    error = null,
                )
            }
            // Skipped on a forced refresh so a manual reload never shows cached data first.
            if (!forceRefresh) {
                val cachedLibraries = manager.loadLibraries(portalType, ResourceRefreshPolicy.CACHE_ONLY)
                // Cached series are read only when a library was picked. Without one, no cached
                // state is written and the loading state lasts until the fresh result.
                val cachedLibrary = preferredLibrary(cachedLibraries, previousLibraryId)
                val cachedSeries = cachedLibrary?.let { manager.loadSeries(it, ResourceRefreshPolicy.CACHE_ONLY) }
                if (cachedLibrary != null) {
                    _uiState.update {
                        // Returning the state unchanged drops this result if another portal was
                        // opened while the cache was read.
                        if (it.selectedPortal != portalType) return@update it
                        // With cached series shown, isLoading clears and the refresh indicator
                        // stays on only if auto refresh is enabled. A cached library with no
                        // cached series keeps isLoading true.
                        it.copy(
                            isLoading = cachedSeries.isNullOrEmpty(),
                            isRefreshing = manager.isAutoRefreshEnabled,
                            libraries = cachedLibraries,
                            selectedLibrary = cachedLibrary,
                            series = cachedSeries.orEmpty(),
                            error = null,
                        )
                    }
                }
            }
            // Libraries and series load inside one runCatching, so a failure in either discards
            // both and shows a single error.
            val policy = if (forceRefresh) ResourceRefreshPolicy.MANUAL else ResourceRefreshPolicy.AUTOMATIC
            runCatching {
                val libraries = manager.loadLibraries(portalType, policy)
                val library = preferredLibrary(libraries, previousLibraryId)
                val series = library?.let { manager.loadSeries(it, policy) }.orEmpty()
                Triple(libraries, library, series)
            }
                .onSuccess { (libraries, library, series) ->
                    _uiState.update {
                        // loadedPortal is set only here, once fresh data for this portal has
                        // arrived; the cached write above leaves it unchanged.
                        if (it.selectedPortal != portalType) return@update it
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            loadedPortal = portalType,
                            libraries = libraries,
                            selectedLibrary = library,
                            series = series,
                            error = null,
                        )
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // A cancelled load was rethrown just above and writes nothing. Other failures
                    // keep any cached lists already shown and add only the error.
                    _uiState.update {
                        if (it.selectedPortal != portalType) return@update it
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            error = throwable.localizedMessage ?: "Failed to load resources",
                        )
                    }
                }
        }
    }

    /**
     * Switches library kind using the libraries already in state. The first library of that kind
     * is opened; if there is none, the kind is selected with an empty series list. With no
     * libraries in state, the current portal is reopened instead.
     */
    fun selectLibraryKind(kind: ResourceLibraryKind) {
        if (_uiState.value.libraries.isNotEmpty()) {
            val library = _uiState.value.libraries.firstOrNull { it.kind == kind }
            if (library == null) {
                _uiState.update {
                    it.copy(
                        selectedLibraryKind = kind,
                        selectedLibrary = null,
                        series = emptyList(),
                        selectedSeries = null,
                        pages = emptyList(),
                        error = null,
                    )
                }
            } else {
                selectLibrary(library)
            }
        } else {
            // Does nothing when no portal is selected.
            _uiState.value.selectedPortal?.let { openPortal(it) }
        }
    }

    fun selectLibrary(library: ResourceLibrary, forceRefresh: Boolean = false) {
        portalLoadJob?.cancel()
        seriesLoadJob?.cancel()
        pagesLoadJob?.cancel()
        seriesLoadJob = viewModelScope.launch {
            // A forced refresh of the library already selected keeps its series visible under the
            // refresh indicator. Any other call clears them and shows the loading state.
            val keepSeries = forceRefresh && _uiState.value.selectedLibrary?.id == library.id
            _uiState.update {
                it.copy(
                    isLoading = !keepSeries,
                    isRefreshing = keepSeries,
                    selectedLibraryKind = library.kind,
                    selectedLibrary = library,
                    series = if (keepSeries) it.series else emptyList(),
                    selectedSeries = null,
                    pages = emptyList(),
                    isAtlasPreviewVisible = false,
                    selectedAtlasPageIndex = 0,
                    error = null,
                )
            }
            // Cached series are shown only when non-empty; an empty cache keeps the loading state
            // until the policy load finishes.
            if (!forceRefresh) {
                val cachedSeries = manager.loadSeries(library, ResourceRefreshPolicy.CACHE_ONLY)
                if (cachedSeries.isNotEmpty()) {
                    _uiState.update {
                        // The match is by id, so a different library instance with the same id
                        // still counts as the current selection.
                        if (it.selectedLibrary?.id != library.id) return@update it
                        it.copy(
                            isLoading = false,
                            isRefreshing = manager.isAutoRefreshEnabled,
                            series = cachedSeries,
                            error = null,
                        )
                    }
                }
            }
            val policy = if (forceRefresh) ResourceRefreshPolicy.MANUAL else ResourceRefreshPolicy.AUTOMATIC
            runCatching { manager.loadSeries(library, policy) }
                .onSuccess { series ->
                    _uiState.update {
                        if (it.selectedLibrary?.id != library.id) return@update it
                        it.copy(isLoading = false, isRefreshing = false, series = series, error = null)
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // As in openPortal, cancellation has already been rethrown, so only real
                    // failures reach this write, and they keep any series already shown.
                    _uiState.update {
                        if (it.selectedLibrary?.id != library.id) return@update it
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            error = throwable.localizedMessage ?: "Failed to load catalog",
                        )
                    }
                }
        }
    }

    fun selectSeries(series: ResourceSeries, forceRefresh: Boolean = false) {
        portalLoadJob?.cancel()
        seriesLoadJob?.cancel()
        pagesLoadJob?.cancel()
        pagesLoadJob = viewModelScope.launch {
            // A forced refresh of the same series keeps its pages, the preview flag and, for Atlas
            // only, the current page index. Otherwise these reset to empty, hidden and 0.
            val keepPages = forceRefresh && _uiState.value.selectedSeries?.id == series.id
            val isAtlas = series.library.portalType == ResourcePortalType.ATLAS
            _uiState.update {
                it.copy(
                    isLoading = !keepPages,
                    isRefreshing = keepPages,
                    selectedSeries = series,
                    pages = if (keepPages) it.pages else emptyList(),
                    isAtlasPreviewVisible = if (keepPages) it.isAtlasPreviewVisible else false,
                    selectedAtlasPageIndex = if (keepPages && isAtlas) it.selectedAtlasPageIndex else 0,
                    error = null,
                )
            }
            if (!forceRefresh) {
                val cachedPages = manager.loadPages(series, ResourceRefreshPolicy.CACHE_ONLY)
                if (cachedPages.isNotEmpty()) {
                    // The saved index is looked up against the page list about to be shown.
                    // Non-Atlas series always use 0.
                    val index = if (isAtlas) manager.savedPageIndex(series, cachedPages) else 0
                    _uiState.update {
                        if (it.selectedSeries?.id != series.id) return@update it
                        it.copy(
                            isLoading = false,
                            isRefreshing = manager.isAutoRefreshEnabled,
                            pages = cachedPages,
                            selectedAtlasPageIndex = index,
                            error = null,
                        )
                    }
                }
            }
            val policy = if (forceRefresh) ResourceRefreshPolicy.MANUAL else ResourceRefreshPolicy.AUTOMATIC
            // When new pages arrive, even a forced refresh replaces selectedAtlasPageIndex with
            // the manager's saved position rather than the index it kept at the start.
            runCatching { manager.loadPages(series, policy) }
                .onSuccess { pages ->
                    val index = if (isAtlas) manager.savedPageIndex(series, pages) else 0
                    _uiState.update {
                        if (it.selectedSeries?.id != series.id) return@update it
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            pages = pages,
                            selectedAtlasPageIndex = index,
                            error = null,
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update {
                        if (it.selectedSeries?.id != series.id) return@update it
                        // Closing the preview cancels this load and keeps the series: the flags
                        // clear, but no error is shown for it.
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            error = if (throwable is CancellationException) null else throwable.localizedMessage ?: "Failed to load manifest",
                        )
                    }
                }
        }
    }

    /**
     * Returns from a series to its library's list. Only the page load is cancelled, so a running
     * series-list load still completes.
     */
    fun backToSeries() {
        pagesLoadJob?.cancel()
        _uiState.update {
            it.copy(
                selectedSeries = null,
                pages = emptyList(),
                isAtlasPreviewVisible = false,
                selectedAtlasPageIndex = 0,
                error = null,
            )
        }
    }

    /**
     * The preview opens only for an Atlas series with loaded pages; otherwise the state is
     * returned unchanged.
     */
    fun showAtlasPreview() {
        _uiState.update {
            if (
                it.selectedPortal == ResourcePortalType.ATLAS &&
                it.selectedSeries != null &&
                it.pages.isNotEmpty()
            ) {
                it.copy(isAtlasPreviewVisible = true)
            } else {
                it
            }
        }
    }

    fun closeAtlasPreview() {
        _uiState.update { it.copy(isAtlasPreviewVisible = false) }
    }

    /**
     * Moves to a page in the open Atlas series and records it through the manager. Calls made with
     * no series, a non-Atlas series or no pages change nothing and save nothing.
     */
    fun selectAtlasPage(index: Int, closePreview: Boolean = false) {
        _uiState.update {
            val series = it.selectedSeries ?: return@update it
            if (series.library.portalType != ResourcePortalType.ATLAS || it.pages.isEmpty()) {
                return@update it
            }
            // The index is clamped into range: with 5 pages, 9 becomes 4 and -2 becomes 0.
            val safeIndex = index.coerceIn(0, it.pages.lastIndex)
            // The saved page comes from the same state snapshot that the new index is written to.
            manager.saveReadingPosition(series, it.pages[safeIndex])
            it.copy(
                selectedAtlasPageIndex = safeIndex,
                isAtlasPreviewVisible = if (closePreview) false else it.isAtlasPreviewVisible,
            )
        }
    }

    /**
     * Steps up one level and first cancels every navigation load, so no result lands after the
     * step back.
     */
    fun back() {
        portalLoadJob?.cancel()
        seriesLoadJob?.cancel()
        pagesLoadJob?.cancel()
        _uiState.update { state ->
            when {
                // An open preview closes first, and the series and its pages stay.
                state.isAtlasPreviewVisible -> state.copy(isAtlasPreviewVisible = false, error = null)
                state.selectedSeries != null -> state.copy(
                    selectedSeries = null,
                    pages = emptyList(),
                    isAtlasPreviewVisible = false,
                    selectedAtlasPageIndex = 0,
                    error = null,
                )
                // Leaving a library goes past the portal straight to the top level; the libraries
                // list itself is left in state.
                state.selectedLibrary != null -> state.copy(
                    selectedPortal = null,
                    selectedLibraryKind = null,
                    selectedLibrary = null,
                    series = emptyList(),
                    selectedSeries = null,
                    pages = emptyList(),
                    isAtlasPreviewVisible = false,
                    selectedAtlasPageIndex = 0,
                    error = null,
                )
                // A kind selected with no library clears the same way as leaving a library.
                state.selectedLibraryKind != null -> state.copy(
                    selectedPortal = null,
                    selectedLibraryKind = null,
                    selectedLibrary = null,
                    series = emptyList(),
                    selectedSeries = null,
                    pages = emptyList(),
                    isAtlasPreviewVisible = false,
                    selectedAtlasPageIndex = 0,
                    error = null,
                )
                else -> state
            }
        }
    }

    /**
     * Marks the page as downloading, then passes the decoded bitmap and page.isPro to the callback
     * from the launched coroutine.
     */
    fun downloadImage(page: ResourcePage, onDownloaded: (Bitmap, Boolean) -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(downloadingPageId = page.id, error = null) }
            runCatching { manager.downloadImage(page) }
                .onSuccess { bitmap ->
                    if (bitmap != null) {
                        onDownloaded(bitmap, page.isPro)
                    } else {
                        // A null bitmap is reported as an error, and the callback is not called.
                        _uiState.update { it.copy(error = "Failed to decode image") }
                    }
                }
                .onFailure { throwable ->
                    _uiState.update { it.copy(error = throwable.localizedMessage ?: "Failed to download image") }
                }
            // This runs after both success and failure, so the downloading marker clears either
            // way.
            _uiState.update { it.copy(downloadingPageId = null) }
        }
    }

    /**
     * Follows the same flow as downloadImage for documents, but has no null case: any result goes
     * to the callback together with page.isPro.
     */
    fun downloadDocument(page: ResourcePage, onDownloaded: (DownloadedDocumentResource, Boolean) -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(downloadingPageId = page.id, error = null) }
            runCatching { manager.downloadDocument(page) }
                .onSuccess { document -> onDownloaded(document, page.isPro) }
                .onFailure { throwable ->
                    _uiState.update { it.copy(error = throwable.localizedMessage ?: "Failed to download document") }
                }
            // This clears the marker after success or failure, as in downloadImage.
            _uiState.update { it.copy(downloadingPageId = null) }
        }
    }
}
