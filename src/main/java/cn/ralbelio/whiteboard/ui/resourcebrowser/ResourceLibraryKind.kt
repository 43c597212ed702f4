/*
 * Splits libraries into trace and document kinds, as held in ResourceLibrary.kind.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

enum class ResourceLibraryKind {
    TRACE,
    DOCUMENT
}
