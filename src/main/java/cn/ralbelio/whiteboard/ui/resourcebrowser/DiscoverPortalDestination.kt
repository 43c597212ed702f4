/*
 * A portal leads either to an in-app resource type or a web URL.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

internal sealed interface DiscoverPortalDestination {
    data class Resource(val portalType: ResourcePortalType) : DiscoverPortalDestination
    data class Website(val url: String) : DiscoverPortalDestination
}
