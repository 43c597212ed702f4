/*
 * An immutable snapshot of the resource browser screen: loading flags, portal, library, series and
 * page lists with their selections, the page being downloaded, atlas preview state and an error.
 * The defaults describe an idle, empty state with auto refresh on.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

data class ResourceBrowserUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val selectedPortal: ResourcePortalType? = null,
    val loadedPortal: ResourcePortalType? = null,
    val libraries: List<ResourceLibrary> = emptyList(),
    val selectedLibraryKind: ResourceLibraryKind? = null,
    val selectedLibrary: ResourceLibrary? = null,
    val series: List<ResourceSeries> = emptyList(),
    val selectedSeries: ResourceSeries? = null,
    val pages: List<ResourcePage> = emptyList(),
    val downloadingPageId: String? = null,
    val isAutoRefreshEnabled: Boolean = true,
    val isAtlasPreviewVisible: Boolean = false,
    val selectedAtlasPageIndex: Int = 0,
    val error: String? = null
)
