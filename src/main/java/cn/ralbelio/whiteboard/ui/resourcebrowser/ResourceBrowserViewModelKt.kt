@file:JvmName("ResourceBrowserViewModelKt")

package cn.ralbelio.whiteboard.ui.resourcebrowser

/**
 * Falls back to the first entry if no id matches; null only when empty.
 */
internal fun List<ResourceLibrary>.preferredLibrary(
    preferredId: String
): ResourceLibrary? = firstOrNull { it.id == preferredId } ?: firstOrNull()
