/*
 * Turns a click on a discover portal into an action picked by its destination: resource
 * destinations report their portal type, and website destinations open their address.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import android.content.Context

/** 门户入口的点击处理：资源类入口回调选择，网站类入口打开网址。 */
internal class PortalSelectAction(
    private val portal: DiscoverPortal,
    private val onPortalSelected: (ResourcePortalType) -> Unit,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        when (val action = portal.destination) {
            is DiscoverPortalDestination.Resource -> {
                onPortalSelected(action.portalType)
            }

            is DiscoverPortalDestination.Website -> {
                // Uses the stored context to open the address, and the portal callback is not
                // called for websites.
                openWebsite(context, action.url)
            }
        }
    }
}
