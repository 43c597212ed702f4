package cn.ralbelio.whiteboard.ui.resourcebrowser

/**
 * Orders pages by ascending sortOrder alone; equal values compare as ties.
 */
private val loadPagesCompareBy: Comparator<ResourcePage> =
    compareBy<ResourcePage> { it.sortOrder }
