/*
 * One discover entry: id, destination, plus title and icon resource ids.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

internal data class DiscoverPortal(
    val id: String,
    val destination: DiscoverPortalDestination,
    val titleResId: Int,
    val iconResId: Int,
)
