/*
 * Enumerates three refresh policies, carrying no fields or behavior.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

enum class ResourceRefreshPolicy {
    CACHE_ONLY,
    AUTOMATIC,
    MANUAL,
}
