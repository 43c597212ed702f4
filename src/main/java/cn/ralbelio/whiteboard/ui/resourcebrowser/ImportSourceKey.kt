/*
 * Turns a name into a key by trimming its leading and trailing whitespace.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

private val importSourceKey: (String) -> CharSequence = { name -> name.trim() }
