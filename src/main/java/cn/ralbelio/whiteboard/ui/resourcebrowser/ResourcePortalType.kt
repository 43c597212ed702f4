/*
 * Maps each portal to a library kind; LEARN_DRAWING and ATLAS both map to TRACE.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

enum class ResourcePortalType(
    val libraryKind: ResourceLibraryKind,
) {
    LEARN_DRAWING(ResourceLibraryKind.TRACE),
    EXAM_RESOURCES(ResourceLibraryKind.DOCUMENT),
    ATLAS(ResourceLibraryKind.TRACE),
}
