/*
 * Describes one resource library: its id, title, JSON name, base URL, kind and portal, and whether
 * it uses localized catalog files.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

data class ResourceLibrary(
    val id: String,
    val title: String,
    val jsonName: String,
    val baseUrl: String,
    val kind: ResourceLibraryKind,
    val portalType: ResourcePortalType,
    val usesLocalizedCatalogFiles: Boolean
)
