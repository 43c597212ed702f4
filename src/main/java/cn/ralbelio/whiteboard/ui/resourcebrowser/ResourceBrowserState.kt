/*
 * Immutable holder with one visibility flag that defaults to false, so a default instance is
 * hidden.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

data class ResourceBrowserState(
    val isVisible: Boolean = false,
)
