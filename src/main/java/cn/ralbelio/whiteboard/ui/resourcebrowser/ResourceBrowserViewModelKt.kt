/*
 * Picks the library whose id equals preferredId, or else the first library. It returns null only
 * when the list is empty.
 */
@file:JvmName("ResourceBrowserViewModelKt")

package cn.ralbelio.whiteboard.ui.resourcebrowser

internal fun preferredLibrary(
    libraries: List<ResourceLibrary>,
    preferredId: String?
): ResourceLibrary? = libraries.firstOrNull { it.id == preferredId } ?: libraries.firstOrNull()
